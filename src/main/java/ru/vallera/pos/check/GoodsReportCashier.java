package ru.vallera.pos.check;

import java.util.List;

/**
 * The goods report lines of one cashier (an empty name when the report is not grouped by cashier).
 */
public class GoodsReportCashier {

	private final String name;
	private List<GoodsReportCashierData> records;

	public GoodsReportCashier(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<GoodsReportCashierData> getRecords() {
		return records;
	}

	public GoodsReportCashier setRecord(List<GoodsReportCashierData> records) {
		this.records = records;
		return this;
	}
}
