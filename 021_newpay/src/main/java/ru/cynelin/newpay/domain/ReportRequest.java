/*
 * Requests the finance report for a period. The range constructor adds the begin and end dates,
 * formatted with one shared pattern, and the account key as query parameters. toString, equals and
 * hashCode all read back those parameters.
 */
package ru.cynelin.newpay.domain;

import java.util.Objects;
import java.util.StringJoiner;

import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.utils.formatters.Pattern;

public class ReportRequest extends BaseRequest<ReportResponse> {

    /**
     * This form adds no query parameters, so the lookups in toString and equals find none.
     */
    public ReportRequest() {
        super(ReportResponse.class, "api/s1/report/finance");
    }

    public ReportRequest(ReportRangeDate range) {
        this();
        getQueryParameters().put("data_begin", range.getBegin().format(Pattern.YYYYMMDD_HHmmss_dash_colon.formatter()));
        getQueryParameters().put("data_end", range.getEnd().format(Pattern.YYYYMMDD_HHmmss_dash_colon.formatter()));
        // The account key is read when the request is built, so a later change of account does not
        // alter this request.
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
        return Objects.equals(getQueryParameters().get("data_begin"), that.getQueryParameters().get("data_begin")) &&
                Objects.equals(getQueryParameters().get("data_end"), that.getQueryParameters().get("data_end")) &&
                Objects.equals(getQueryParameters().get("key"), that.getQueryParameters().get("key"));
    }

    @Override
    public int hashCode() {
        // The key is left out of the hash. Requests differing only in key stay unequal but share a
        // hash code, which still keeps the equals contract.
        return Objects.hash(super.hashCode(), getQueryParameters().get("data_begin"),
                getQueryParameters().get("data_end"));
    }
}
