package ru.vallera.pos.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

/**
 * Класс для работы с BigDecimal
 */
public class BigDecimalConverter {
	// Дробная часть в денежное выражения
	private static int moneyScale = 2;

	// Дробная часть в количестве
	private static int quantityScale = 3;

	// Коэфициет для умножения цены, чтобы привести ее к long-числу
	private static int priceMultiplier = 100;

	// Коэффициет для умножения количества, чтобы привести ее к long-числу
	private static int quantityMultiplier = 1000;

	// Режим округления
	private static RoundingMode roundingMode = RoundingMode.HALF_EVEN;

	private static DecimalFormat decimalFormat;


	/**
	 * The long holds hundredths by default, e.g. 12345 becomes 123.45 with scale moneyScale.
	 */
	public static BigDecimal convertMoney(long money) {
		return BigDecimal.valueOf(money, moneyScale);
	}

	public static BigDecimal convertMoney(float money) {
		return BigDecimal.valueOf(money).setScale(moneyScale, roundingMode);
	}

	public static BigDecimal convertMoney(double money) {
		return BigDecimal.valueOf(money).setScale(moneyScale, roundingMode);
	}

	public static long convertDoubleToLong(double number, int count) {
		return BigDecimal.valueOf(number).multiply(BigDecimal.valueOf(10).pow(count)).longValue();
	}

	public static double convertLongToDouble(double number, int count) {
		return BigDecimal.valueOf(number).divide(BigDecimal.valueOf(10).pow(count)).doubleValue();
	}

	/**
	 * The product is truncated by longValue, not rounded: 1.239 times 100 gives 123.9, returned as
	 * 123.
	 */
	public static Long convertMoney(BigDecimal money) {
		return money == null ? null : money.multiply(BigDecimal.valueOf(priceMultiplier)).longValue();
	}

	/**
	 * The long holds thousandths by default, e.g. 1500 becomes 1.500.
	 */
	public static BigDecimal convertQuantity(long quantity) {
		return BigDecimal.valueOf(quantity, quantityScale);
	}

	public static Long convertQuantity(BigDecimal quantity) {
		return quantity == null ? null : quantity.multiply(BigDecimal.valueOf(quantityMultiplier)).longValue();
	}

	public static int getPriceScale() {
		return moneyScale;
	}

	/**
	 * These setters change static state shared by every caller of the class, including values
	 * already being computed elsewhere.
	 */
	public static void setPriceScale(int priceScale) {
		moneyScale = priceScale;
	}

	public static int getQuantityScale() {
		return quantityScale;
	}

	public static void setQuantityScale(int quantityScale) {
		BigDecimalConverter.quantityScale = quantityScale;
	}

	public static int getPriceMultiplier() {
		return priceMultiplier;
	}

	public static void setPriceMultiplier(int priceMultiplier) {
		BigDecimalConverter.priceMultiplier = priceMultiplier;
	}

	public static int getQuantityMultiplier() {
		return quantityMultiplier;
	}

	public static void setQuantityMultiplier(int quantityMultiplier) {
		BigDecimalConverter.quantityMultiplier = quantityMultiplier;
	}

	public static RoundingMode getRoundingMode() {
		return roundingMode;
	}

	public static void setRoundingMode(RoundingMode roundingMode) {
		BigDecimalConverter.roundingMode = roundingMode;
	}

	/**
	 * The division keeps the dividend's scale moneyScale with HALF_EVEN. Amount 1000 and quantity
	 * 3000 give 10.00 / 3.000 = 3.33.
	 */
	public static BigDecimal calculatePricePerUnit(Long amount, Long quantity) {
		return amount == null || quantity == null ? null :
			BigDecimal.valueOf(amount, moneyScale)
					.divide(BigDecimal.valueOf(quantity, quantityScale), RoundingMode.HALF_EVEN)
					.setScale(moneyScale, roundingMode);
	}

	public static Long calculatePricePerUnitInLong(Long amount, Long quantity) {
		BigDecimal ret = calculatePricePerUnit(amount, quantity);
		return ret == null ? null : ret.multiply(BigDecimal.valueOf(priceMultiplier)).setScale(moneyScale, roundingMode).longValue();
	}

	/**
	 * Price 1999 and quantity 1500 give 19.99 * 1.500 = 29.985000. HALF_EVEN at scale 2 makes that
	 * 29.98, and the InLong variant returns 2998.
	 */
	public static BigDecimal calculateAmount(Long price, Long quantity) {
		return price == null || quantity == null ? null :
			BigDecimal.valueOf(price, moneyScale).multiply(BigDecimal.valueOf(quantity, quantityScale)).setScale(moneyScale, roundingMode);
	}

	public static Long calculateAmountInLong(Long price, Long quantity) {
		BigDecimal ret = calculateAmount(price, quantity);
		return ret == null ? null : ret.multiply(BigDecimal.valueOf(priceMultiplier)).setScale(moneyScale, roundingMode).longValue();
	}

	/**
	 * The format is rebuilt only when the separator changes. Alternating ',' and '.' callers
	 * recreate it on each call.
	 */
	private static void initDecimalFormat(char decimalSeparator) {
		if (decimalFormat == null || decimalFormat.getDecimalFormatSymbols().getDecimalSeparator() != decimalSeparator) {
			decimalFormat = new DecimalFormat();
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(decimalSeparator);
			// Grouping is off by default. toString turns it on per call when groupingUsed is true,
			// and groups are then split with spaces.
			dfs.setGroupingSeparator(' ');
			decimalFormat.setDecimalFormatSymbols(dfs);
			decimalFormat.setGroupingUsed(false);
		}
	}

	/** Вернет строку, отформатированную в соответствии с fractionDigits параметров */
	public static String toString(Double val, Integer fractionDigits) {
		return val != null ? toString(BigDecimal.valueOf(val), fractionDigits, false) : null;
	}

	/** Вернет строку, отформатированную в соответствии с настройками decimalFormat */
	public static String toString(Double val) {
		return toString(val, null);
	}

	/** Вернет строку, отформатированную в соответствии с настройками decimalFormat, без группировки чисел*/
	public static String toString(BigDecimal val) {
		return toString(val, null, false);
	}

	/** Вернет строку, отформатированную в соответствии с fractionDigits параметров
	 * параметр fractionDigits - минимальное количество знаков после запятой*/
	public static String toString(BigDecimal val, Integer fractionDigits) {
		return toString(val, fractionDigits, false);
	}

	/** Вернет строку, отформатированную по принципу валюты
	 */
	public static String toCurrency(long val) {
		// The long is taken as hundredths and always printed with grouping, e.g. 123456 gives "1
		// 234,56". The divisor is 100 here regardless of priceMultiplier.
		return toString(BigDecimal.valueOf(val).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP),2, true);
	}

	/** Вернет строку, отформатированную по принципу валюты,
	 * в виде 1234,56
	 */
	public static String toCurrency(BigDecimal val) {
		// Unlike toCurrency(long), this output is never grouped.
		return toString(val, 2);
	}

	/** Вернет строку, отформатированную в соответствии с fractionDigits параметров
	 * параметр fractionDigits - минимальное количество знаков после запятой
	 * параметр groupingUsed - использование разделителей у групп чисел */
	public static String toString(BigDecimal val, Integer fractionDigits, boolean groupingUsed) {
		// The decimal separator is always ',' here, even if fromString last built the shared
		// format with another separator.
		initDecimalFormat(',');
		// The shared format's settings are saved so the finally block can restore them. Without
		// this, one call's fraction digits or grouping would stay in effect for later calls.
		int tmp = decimalFormat.getMinimumFractionDigits();
		boolean useGroups = decimalFormat.isGroupingUsed();
		try {
			if (fractionDigits != null) {//переопределим #.##, если надо
				// Only the minimum is set; the maximum fraction digits stay as the default pattern
				// sets them.
				decimalFormat.setMinimumFractionDigits(fractionDigits);
			}
			decimalFormat.setGroupingUsed(groupingUsed);
			// The value goes through double, so digits beyond double precision are lost before
			// formatting.
			return val != null ? decimalFormat.format(val.doubleValue()) : null;
		} finally {//вернем #.## назад
			decimalFormat.setMinimumFractionDigits(tmp);
			decimalFormat.setGroupingUsed(useGroups);
		}
	}

	/**
	 * Вернет BigDecimal, преобразованный из строки,
	 * представляющей собой число от цены - с запятой или без
	 */
	public static BigDecimal fromString(String val) {
		return fromString(val, BigDecimal.ZERO, ',');
	}

	/**
	 * Вернет BigDecimal, преобразованный из строки,
	 * представляющей собой число от цены - с заданным разделителем
	 */
	public static BigDecimal fromString(String val, char decimalSeparator) {
		return fromString(val, BigDecimal.ZERO, decimalSeparator);
	}

	/**
	 * Вернет BigDecimal, преобразованный из строки,
	 * представляющей собой число от цены - с запятой или без
	 */
	public static BigDecimal fromString(String val, BigDecimal defaultValue) {
		return fromString(val, defaultValue, ',');
	}

	/**
	 * Вернет BigDecimal, преобразованный из строки,
	 * представляющей собой число от цены - с заданным разделителем
	 */
	public static BigDecimal fromString(String val, BigDecimal defaultValue, char decimalSeparator) {
		// DecimalFormat.parse reads the longest leading number and ignores trailing text. An
		// unparsable string returns defaultValue, and the result also passes through double.
		try {
			initDecimalFormat(decimalSeparator);
			return BigDecimal.valueOf(decimalFormat.parse(val).doubleValue());
		} catch (ParseException e) {
			return defaultValue;
		}
	}
}
