package ru.cynelin.utils.validators;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks of typed-in values and barcodes.
 */
public class Validators {

	private static final String IP_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

	/** An IPv4 address such as "192.168.0.1". */
	public static boolean ip(String value) {
		return value != null && value.matches(IP_PART + "(\\." + IP_PART + "){3}");
	}

	/** KPP: four digits, two digits or capital latin letters, three digits. */
	public static boolean kpp(String value) {
		return value != null && value.matches("\\d{4}[\\dA-Z]{2}\\d{3}");
	}

	public static boolean patternValidator(String value, String regex) {
		return value != null && value.matches(regex);
	}

	public static boolean isEAN13correct(String barcode) {
		return BarcodeValidator.validate(barcode, 13);
	}

	public static boolean isEAN8correct(String barcode) {
		return BarcodeValidator.validate(barcode, 8);
	}

	public static boolean isUPC12correct(String barcode) {
		return BarcodeValidator.validate(barcode, 12);
	}

	public static Predicate<String> stringLengthExactValidator(int length) {
		return s -> StringUtils.length(s) == length;
	}

	/** Digits only, at most the given count (empty passes). */
	public static Predicate<String> numericStringLengthValidator(int digits) {
		return s -> s != null && s.length() <= digits && StringUtils.isNumeric(s);
	}

	/** A whole number from min to max. */
	public static Predicate<String> longNonEmptyRangeValidator(long min, long max) {
		return s -> {
			try {
				long value = Long.parseLong(s);
				return value >= min && value <= max;
			} catch (NumberFormatException e) {
				return false;
			}
		};
	}

	/** Empty, or a number from min to max with at most scale decimals (comma or dot). */
	public static Predicate<String> doubleRangeValidator(double min, double max, int scale) {
		return s -> {
			if (StringUtils.isEmpty(s)) {
				return true;
			}
			String value = s.replace(',', '.');
			if (!value.matches("\\d*(\\.\\d{0," + scale + "})?")) {
				return false;
			}
			double d = value.equals(".") ? 0 : Double.parseDouble(value);
			return d >= min && d <= max;
		};
	}
}
