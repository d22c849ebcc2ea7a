package ru.vallera.viki.core.scenarios.reports;

/**
 * The range text to start with, and whether the range may be left empty.
 */
public class SelectDateRangeParam {
	private final String range;
	private final boolean canEmpty;

	public SelectDateRangeParam(String range, boolean canEmpty) {
		this.range = range;
		this.canEmpty = canEmpty;
	}

	public String getRange() {
		return range;
	}

	public boolean isCanEmpty() {
		return canEmpty;
	}
}
