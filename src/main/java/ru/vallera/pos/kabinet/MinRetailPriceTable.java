package ru.vallera.pos.kabinet;

import java.time.LocalDate;
import java.util.List;

/**
 * Minimum retail prices in force from startDate, one row per alcohol strength range.
 */
public class MinRetailPriceTable {

	private LocalDate startDate;
	private List<MinRetailPriceItem> data;

	public LocalDate getStartDate() {
		return startDate;
	}

	public List<MinRetailPriceItem> getData() {
		return data;
	}
}
