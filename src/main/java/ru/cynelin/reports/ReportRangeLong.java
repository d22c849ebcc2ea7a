/*
 * A range of shift numbers kept as primitive longs and boxed by the getters; isDateRange is always
 * false for it.
 */
package ru.cynelin.reports;

/**
 * A range of shift numbers.
 */
public class ReportRangeLong implements ReportRange<Long> {
	private final long begin;
	private final long end;

	public ReportRangeLong(long begin, long end) {
		this.begin = begin;
		this.end = end;
	}

	@Override
	public Long getBegin() {
		return begin;
	}

	@Override
	public Long getEnd() {
		return end;
	}

	@Override
	public boolean isDateRange() {
		return false;
	}
}
