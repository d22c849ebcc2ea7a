package ru.vallera.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * {@link ru.vallera.pos.check.BigDecimalConverter} under the name most callers import, with what only they use.
 */
public class BigDecimalConverter extends ru.vallera.pos.check.BigDecimalConverter {

	public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	/** The number with a decimal comma, from minFraction to maxFraction decimals, groups split by spaces if asked. */
	public static String toString(BigDecimal val, int minFraction, int maxFraction, boolean groupingUsed) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		symbols.setGroupingSeparator(' ');
		DecimalFormat format = new DecimalFormat("#,##0", symbols);
		format.setMinimumFractionDigits(minFraction);
		format.setMaximumFractionDigits(maxFraction);
		format.setGroupingUsed(groupingUsed);
		return val == null ? null : format.format(val);
	}

	/** A value kept in units of 10^-scale (thousandths for scale 3) as a number with a decimal comma. */
	public static String toString(long val, int scale, int minFraction, int maxFraction) {
		return toString(BigDecimal.valueOf(val, scale), minFraction, maxFraction, false);
	}

	/** A sum as "123,45": two decimals rounded half up. */
	public static String formatSum(BigDecimal sum) {
		return toString(sum.setScale(2, RoundingMode.HALF_UP), 2);
	}
}
