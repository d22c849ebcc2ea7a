package ru.vallera.pos.weight;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.vallera.pos.fiscalprinter.datastruct.documents.MeasureType;

/**
 * Quantities of goods sold by weight or in fractional steps. Quantities are kept in thousandths of
 * the measure (1000 is one kilogram or one piece).
 */
public final class WeightUtils {

	private WeightUtils() {
	}

	/**
	 * The measure is a weight (gram, kilogram, ton).
	 */
	public static boolean isWeight(String measureName) {
		MeasureType type = MeasureType.ofCode(measureName);
		return type == MeasureType.MEASURE_GRAM || type == MeasureType.MEASURE_KILOGRAM || type == MeasureType.MEASURE_TON;
	}

	/**
	 * The precision (quantity step) as shown to the cashier: 0.005 gives "0.005", 1.0 gives "1".
	 */
	public static String getPrecision(double precision) {
		return BigDecimal.valueOf(precision).stripTrailingZeros().toPlainString();
	}

	/**
	 * The default quantity, in thousandths, of a product with this step: the least whole number of
	 * steps that makes at least one unit. Steps 1 and 0.001 give 1000, 0.3 gives 1200, 2 gives 2000.
	 */
	public static long getBaseWeight(double precision) {
		if (precision <= 0) {
			return 1000L;
		}
		BigDecimal step = BigDecimal.valueOf(precision);
		BigDecimal steps = BigDecimal.ONE.divide(step, 0, RoundingMode.CEILING).max(BigDecimal.ONE);
		return steps.multiply(step).movePointRight(3).setScale(0, RoundingMode.HALF_UP).longValueExact();
	}
}
