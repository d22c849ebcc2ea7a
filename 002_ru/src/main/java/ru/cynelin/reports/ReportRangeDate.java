/*
 * Holds a fixed begin and end timestamp for report filters and offers date-only views, display
 * strings and membership tests. The LocalDate factory maps both days to midnight, so a range
 * ending on day D stops at D 00:00 until excludeEnd stretches it. Each adjusting method returns a
 * new instance and leaves the original unchanged.
 */
package ru.cynelin.reports;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;

import ru.cynelin.utils.DateUtils;
import ru.cynelin.utils.formatters.Pattern;

public class ReportRangeDate implements ReportRange<LocalDateTime> {
    @NotNull
    private final LocalDateTime begin;

    @NotNull
    private final LocalDateTime end;

    public static ReportRangeDate of(@NotNull LocalDate begin, @NotNull LocalDate end) {
        return new ReportRangeDate(begin.atStartOfDay(), end.atStartOfDay());
    }

    public static ReportRangeDate of(@NotNull LocalDateTime begin, @NotNull LocalDateTime end) {
        return new ReportRangeDate(begin, end);
    }

    private ReportRangeDate(@NotNull LocalDateTime begin, @NotNull LocalDateTime end) {
        this.begin = begin;
        this.end = end;
    }

    @NotNull
    @Override
    public LocalDateTime getBegin() {
        return begin;
    }

    @NotNull
    @Override
    public LocalDateTime getEnd() {
        return end;
    }

    public LocalDate getBeginDate() {
        return begin.toLocalDate();
    }

    public LocalDate getEndDate() {
        return end.toLocalDate();
    }

    @Override
    public boolean isDateRange() {
        return true;
    }


    @Override
    public String toString() {
        return "ReportRangeDate{" +
               "from=" + begin.format(Pattern.YYYYMMDD_HHmmss_dash_colon_TMS.formatter()) +
               ", to=" + end.format(Pattern.YYYYMMDD_HHmmss_dash_colon_TMS.formatter()) +
               '}';
    }

    public String toFilterDescription() {
        // Non-breaking spaces keep the label and both dates together on one line.
        return "Получено\u00A0" + begin.format(Pattern.DDMMYYYY_dots.formatter()) + "\u00A0—\u00A0" + end.format(Pattern.DDMMYYYY_dots.formatter());
    }

    public ReportRangeDate excludeEnd() {
        // Moves end from D 00:00 to D 23:59:59.999999999, the last instant before the next
        // midnight, so the whole end day is covered.
        return new ReportRangeDate(begin, end.plusDays(1).minusNanos(1));
    }

    public ReportRangeDate excludeBegin() {
        // Shifts begin one whole day earlier and keeps its time of day.
        return new ReportRangeDate(begin.minusDays(1), end);
    }

    public boolean contains(LocalDateTime date) {
        return DateUtils.isBetweenInclusive(begin, end, date);
    }

    public boolean contains(LocalDate date) {
        // Compares by calendar day only; the time parts of begin and end are dropped before the
        // check.
        return DateUtils.isBetweenInclusive(begin.toLocalDate(), end.toLocalDate(), date);
    }
}
