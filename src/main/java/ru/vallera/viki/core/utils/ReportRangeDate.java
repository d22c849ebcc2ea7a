/*
 * Immutable ReportRange over LocalDate days that reports itself as a date range and prints both
 * ends in toString.
 */
package ru.vallera.viki.core.utils;

import java.time.LocalDate;

/**
 * A range of days, both ends included.
 */
public class ReportRangeDate implements ReportRange<LocalDate> {
    private final LocalDate from;
    private final LocalDate to;

    /**
     * Ends are stored as given; nothing checks their order or null, so a from later than to is
     * kept unchanged.
     */
    public ReportRangeDate(LocalDate from, LocalDate to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public LocalDate getFrom() {
        return from;
    }

    @Override
    public LocalDate getTo() {
        return to;
    }

    @Override
    public boolean isDateRange() {
        // Constant true, since this range is built only from LocalDate values.
        return true;
    }

    @Override
    public String toString() {
        return "ReportRangeDate{" +
                "from=" + from +
                ", to=" + to +
                '}';
    }
}
