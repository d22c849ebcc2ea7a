/*
 * Immutable ReportRange over two long bounds that its getters box to Long.
 */
package ru.vallera.viki.core.utils;

public class ReportRangeLong implements ReportRange<Long> {
    private final long from;
    private final long to;
    public ReportRangeLong(long from, long to) {
        this.from = from;
        this.to = to;
    }

    /**
     * A single value gives a range with equal bounds, e.g. 5 gives from=5 and to=5.
     */
    public ReportRangeLong(long shift) {
        this(shift, shift);
    }

    @Override
    public Long getFrom() {
        return from;
    }

    @Override
    public Long getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "ReportRangeShifts{" +
                "from=" + from +
                ", to=" + to +
                '}';
    }
}
