package ru.vallera.loyal.model;

/**
 * Units of the loyalty calculation.
 */
public final class LoyMetrics {

	/** quantities are in thousandths: 1000 is one piece */
	public static final long COUNT_PRECISION = 1000L;

	/** percents are in hundredths: 10000 is 100% */
	public static final long PERCENT_PRECISION = 10000L;

	private LoyMetrics() {
	}
}
