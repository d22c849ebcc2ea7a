package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * A number for print templates: an amount in hundredths (kopecks) or a count, printed with the
 * precision, leading zeros and thousand separators the template asks for.
 */
public class LongExtended {

	private final BigDecimal value;
	private int precision;
	private int length;
	private boolean formatThousand;

	/**
	 * A whole number; shown with a precision of 2 it is taken as hundredths.
	 */
	public LongExtended(long value) {
		this.value = BigDecimal.valueOf(value);
	}

	public LongExtended(Long value) {
		this(value == null ? 0L : value);
	}

	public LongExtended(double value, int precision) {
		this.value = BigDecimal.valueOf(value).movePointRight(precision);
		this.precision = precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision == null ? 0 : precision;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setFormatThousand(Boolean formatThousand) {
		this.formatThousand = formatThousand != null && formatThousand;
	}

	/**
	 * The value divided by 10^precision; rounded half-even to the precision when asked.
	 */
	public BigDecimal getBigDecimal(boolean useRound) {
		BigDecimal result = value.movePointLeft(precision);
		return useRound ? result.setScale(precision, RoundingMode.HALF_EVEN) : result;
	}

	public String toDoubleString() {
		BigDecimal result = getBigDecimal(true);
		String text;
		if (formatThousand) {
			text = String.format("%,." + precision + "f", result).replace(',', ' ');
		} else {
			text = result.toPlainString();
		}
		return length > 0 ? StringUtils.leftPad(text, length, '0') : text;
	}

	@Override
	public String toString() {
		return toDoubleString();
	}
}
