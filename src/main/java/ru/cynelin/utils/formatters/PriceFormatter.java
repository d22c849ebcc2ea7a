package ru.cynelin.utils.formatters;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * Prices as text with a decimal comma and two decimals ("15,50"); kopecks as long.
 */
public class PriceFormatter {

	/** @param kopecks the price in hundredths: 1550 gives "15,50" */
	public String format(long kopecks) {
		return format(BigDecimal.valueOf(kopecks, 2));
	}

	/** @param sum the price in roubles, rounded half up to kopecks */
	public String format(double sum) {
		return format(BigDecimal.valueOf(sum));
	}

	private String format(BigDecimal sum) {
		return sum.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
	}

	/**
	 * "15,5", "15.50" and "15" give 1550; further decimals are rounded half up.
	 *
	 * @return kopecks, or null when the text is not a number
	 */
	public Long parse(String text) {
		String value = StringUtils.deleteWhitespace(StringUtils.defaultString(text)).replace(',', '.');
		if (!value.matches("\\d+(\\.\\d*)?")) {
			return null;
		}
		return new BigDecimal(value).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
	}
}
