/*
 * Builds a request to s1/report/finance that passes a date range and the account key as query
 * parameters and expects a ReportResponse back.
 */
package ru.cynelin.yandex.domain;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;
import java.util.StringJoiner;

import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class ReportRequest extends BaseRequest<ReportResponse> {

    /**
     * Sets only the endpoint and response type, leaving the query parameters empty.
     */
    public ReportRequest() {
        super(ReportResponse.class, "s1/report/finance");
    }

    public ReportRequest(ReportRangeDate range) {
        this();

        // The range bounds are treated as wall-clock times in the zone Now reports and shifted to
        // GMT before formatting. For example, 10:00 in Europe/Moscow is sent as 07:00, and a bound
        // just after midnight can move to the previous day.
        LocalDateTime dateBegin = range.getBegin();
        LocalDateTime dateEnd = range.getEnd();
        ZoneId localZone = Now.zonedDateTime().getZone();
        ZoneId gmtZone = ZoneId.of("GMT");

        // Only a zone equal to GMT skips the shift. A zone such as UTC is not equal to it and is
        // still converted, with an unchanged result.
        if (!localZone.equals(gmtZone)) {
            // Если зоны отличаются, то нужно делать конвертацию
            dateBegin = dateBegin.atZone(localZone).withZoneSameInstant(gmtZone).toLocalDateTime();
            dateEnd = dateEnd.atZone(localZone).withZoneSameInstant(gmtZone).toLocalDateTime();
        }

        getQueryParameters().put("data_begin", dateBegin.format(Pattern.YYYYMMDD_HHmmss_dash_colon.formatter()));
        getQueryParameters().put("data_end", dateEnd.format(Pattern.YYYYMMDD_HHmmss_dash_colon.formatter()));
        // The account key comes from the settings inherited from BaseRequest.
        getQueryParameters().put("key", settings.getAccountKey());
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ReportRequest.class.getSimpleName() + "[", "]")
                .add("dateBegin=" + getQueryParameters().get("data_begin"))
                .add("dateEnd=" + getQueryParameters().get("data_end"))
                .add("key=" + getQueryParameters().get("key"))
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReportRequest)) return false;
        if (!super.equals(o)) return false;
        ReportRequest that = (ReportRequest) o;
        // Requests are compared by the formatted begin, end and key values as stored in the query
        // map.
        return Objects.equals(getQueryParameters().get("data_begin"), that.getQueryParameters().get("data_begin"))
                && Objects.equals(getQueryParameters().get("data_end"), that.getQueryParameters().get("data_end"))
                && Objects.equals(getQueryParameters().get("key"), that.getQueryParameters().get("key"));
    }

    @Override
    public int hashCode() {
        // The key is left out of the hash. This stays consistent with equals, because equal
        // requests share begin and end.
        return Objects.hash(super.hashCode(), getQueryParameters().get("data_begin"), getQueryParameters().get("data_end"));
    }
}
