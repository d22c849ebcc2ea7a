package ru.vallera.discounts;

/**
 * One component of a goods set: the goods (by remote id) and how many of them the set takes.
 */
public class SetRow {

	private final String remId;
	private final Long count;

	public SetRow(String remId, Long count) {
		this.remId = remId;
		this.count = count;
	}

	public String getRemId() {
		return remId;
	}

	public Long getCount() {
		return count;
	}
}
