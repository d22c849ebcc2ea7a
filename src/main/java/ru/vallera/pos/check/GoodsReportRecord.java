package ru.vallera.pos.check;

/**
 * One goods line of the goods report as the print templates show it.
 */
public interface GoodsReportRecord {

	String getGoodName();

	String getMeasure();

	/** The quantity sold as text. */
	String getGoodAmount();
}
