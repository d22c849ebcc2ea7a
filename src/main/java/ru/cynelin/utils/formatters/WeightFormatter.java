package ru.cynelin.utils.formatters;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Quantities with a decimal comma, the measure after them and a fixed tail (e.g. " × " before a price).
 */
public class WeightFormatter {

	private final String tail;

	public WeightFormatter() {
		this("");
	}

	public WeightFormatter(String tail) {
		this.tail = tail;
	}

	/** 1.5 with (3, 1, " кг") gives "1,5 кг" + tail; trailing zeros beyond minFraction are dropped. */
	public String format(double quantity, int maxFraction, int minFraction, String measure) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(',');
		DecimalFormat format = new DecimalFormat("0", symbols);
		format.setMaximumFractionDigits(maxFraction);
		format.setMinimumFractionDigits(Math.min(minFraction, maxFraction));
		return format.format(quantity) + measure + tail;
	}
}
