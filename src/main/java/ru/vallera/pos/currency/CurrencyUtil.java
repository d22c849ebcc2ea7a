package ru.vallera.pos.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;

import ru.vallera.utils.BigDecimalConverter;

/**
 * Money of the program: a long in kopecks (12345 is 123.45), quantities in thousandths (1500 is 1.5).
 */
public final class CurrencyUtil {

	private static final CurrencyHandler CURRENCY_HANDLER = new CurrencyHandler();

	private CurrencyUtil() {
	}

	public static CurrencyHandler getCurrencyHandler() {
		return CURRENCY_HANDLER;
	}

	public static Long getPositionSum(long price, long quantity) {
		return CURRENCY_HANDLER.getPositionSum(price, quantity);
	}

	/** Price in rubles x quantity in pieces, at two decimals. */
	public static BigDecimal getPositionSum(BigDecimal price, BigDecimal quantity) {
		return price.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
	}

	/** The share of the position sum that falls on the quantity returned. */
	public static Long getReturnPositionSum(Long sum, Long quantity, Long quantityForReturn) {
		if (sum == null || quantity == null || quantityForReturn == null || quantity == 0) {
			return sum;
		}
		return round(1.0 * sum * quantityForReturn / quantity);
	}

	/** The price of one unit for a returned position sum. */
	public static Long roundEndPriceForReturn(Long sum, Long quantity) {
		return round(1.0 * sum * CurrencyHandler.QUANTITY_MULTIPLIER / quantity);
	}

	public static Long round(double value) {
		return CURRENCY_HANDLER.round(value);
	}

	/** Kopecks to rubles: 12345 gives 123.45. */
	public static BigDecimal convertMoney(Long money) {
		return money == null ? null : BigDecimalConverter.convertMoney(money.longValue());
	}

	/** Rubles to kopecks, rounded half up: 123.455 gives 12346. */
	public static Long convertMoney(BigDecimal money) {
		return money == null ? null : money.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue();
	}

	public static Long convertValue(BigDecimal value) {
		return convertMoney(value);
	}

	/** "123.45" */
	public static String convertMoneyToText(Long money) {
		return money == null ? null : convertMoney(money).toPlainString();
	}

	/** "123,45" */
	public static String formatSum(Long sum) {
		return sum == null ? null : formatSum(convertMoney(sum));
	}

	public static String formatSum(BigDecimal sum) {
		return sum == null ? null : BigDecimalConverter.formatSum(sum);
	}

	/** The sum in kopecks as the print templates take it (null as 0). */
	public static long getSumForPrint(Long sum) {
		return sum == null ? 0L : sum;
	}

	/** Count of decimals a precision gives: 0.001 gives 3, 1.0 gives 0. */
	public static int getScale(double precision) {
		return Math.max(0, BigDecimal.valueOf(precision).stripTrailingZeros().scale());
	}

	/** A quantity in thousandths at the decimals of the precision: 1500 with 0.001 gives "1.500". */
	public static String convertLongToStringWithPrecision(long value, double precision) {
		return BigDecimal.valueOf(value, 3).setScale(getScale(precision), RoundingMode.HALF_UP).toPlainString();
	}
}
