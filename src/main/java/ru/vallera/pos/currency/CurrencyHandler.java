package ru.vallera.pos.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of money in the smallest coin (kopecks). Quantities are in thousandths: 1000 is one piece.
 */
public class CurrencyHandler {

	static final long QUANTITY_MULTIPLIER = 1000L;

	/** Sum of a position: price x quantity / 1000, rounded half up to a kopeck. */
	public long getPositionSum(long price, long quantity) {
		return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(quantity))
				.divide(BigDecimal.valueOf(QUANTITY_MULTIPLIER), 0, RoundingMode.HALF_UP).longValue();
	}

	public long round(double value) {
		return Math.round(value);
	}

	public long roundUp(double value) {
		return (long) Math.ceil(value);
	}

	public long roundDown(double value) {
		return (long) Math.floor(value);
	}

	/** The largest price of one unit whose position sum does not exceed the given sum. */
	public long roundEndPriceForSale(double sum, long quantity) {
		return roundDown(sum * QUANTITY_MULTIPLIER / quantity);
	}

	/**
	 * The price of one unit for the exact sum; the caller raises it while the position sum stays below minSum.
	 */
	public long roundEndPriceForSale(double exactSum, long minSum, long quantity) {
		return Math.max(roundEndPriceForSale(exactSum, quantity), roundEndPriceForSale(minSum, quantity));
	}
}
