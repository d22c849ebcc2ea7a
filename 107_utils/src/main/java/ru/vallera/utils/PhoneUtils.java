/*
 * Parses and displays phone numbers with a +7 prefix. PARTIAL_PHONE_REGEX accepts an optional +7,
 * 7 or 8 followed by up to 10 digits; it strips the prefix and formats numbers still being typed.
 * FULL_PHONE_REGEX also requires ten characters, the first not '0' and the rest digits. validate
 * chains the two, while formatPhone, displayPhone and displayPartialPhoneIfMatches each render a
 * different layout.
 */
package ru.vallera.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class PhoneUtils {

	private static final String PREFIX = "+7";

	private static final Pattern PARTIAL_PHONE_REGEX = Pattern.compile("^(\\+?7|8)?(\\d{0,10})$");
	private static final Pattern FULL_PHONE_REGEX = Pattern.compile("^(\\+?7|8)?([^0]\\d{9})$");

	private static final Pattern VALID_PHONE_PATTERN = Pattern.compile("(\\d)(\\d{3})(\\d{3})(\\d{2})(\\d{2})");

	private static final Pattern SMALL_PHONE_PATTERN = Pattern.compile("(\\d{3})(\\d{1,3})");
	private static final Pattern MEDIUM_PHONE_PATTERN = Pattern.compile("(\\d{3})(\\d{3})(\\d{1,2})");
	private static final Pattern LONG_PHONE_PATTERN = Pattern.compile("(\\d{3})(\\d{3})(\\d{2})(\\d{1,2})");

	public static final int MAX_PHONE_LENGTH = 10;

	/**
	 * @param inputString - строка содержающая телефонный номер (9..../8...)
	 * @return - строка в формате +7 ABC DEF-GH-JK
	 */
	public static String formatPhone(String inputString) {
		// The replacement needs 11 consecutive digits: "79161234567" gives "+7 916 123-45-67",
		// while a valid 10-digit "9161234567" does not match and comes back unchanged.
		return validate(inputString) ? displayValidPhone(inputString) : inputString;
	}

	private static String displayValidPhone(String validPhone) {
		return VALID_PHONE_PATTERN.matcher(validPhone)
				.replaceFirst("+$1 $2 $3-$4-$5");
	}

	/**
	 * Takes up to 10 digits without a prefix and fills missing positions with '_', so "91612"
	 * gives "+7 (916) 12_-__-__". Characters past the tenth are ignored.
	 */
	public static String displayPhone(String inputString) {
		return String.format(
				"%s (%s) %s-%s-%s",
				PREFIX,
				StringUtils.rightPad(StringUtils.substring(inputString, 0, 3), 3, '_'),
				StringUtils.rightPad(StringUtils.substring(inputString, 3, 6), 3, '_'),
				StringUtils.rightPad(StringUtils.substring(inputString, 6, 8), 2, '_'),
				StringUtils.rightPad(StringUtils.substring(inputString, 8, 10), 2, '_')
		);
	}

	public static boolean validate(String value) {
		if (value == null) {
			return false;
		} else {
			// The prefix is stripped first, so "89161234567", "+79161234567" and "9161234567" all
			// reach the full check as "9161234567".
			String phone = extractPhoneNumberWithoutPrefix(value);
			return phone != null && FULL_PHONE_REGEX.matcher(phone).matches();
		}
	}

	public static boolean isScannedPhoneNumber(String value) {
		return StringUtils.startsWith(value, PREFIX) && StringUtils.length(value) == 12;
	}

	public static String extractPhoneNumberWithoutPrefix(String value) {
		if (value == null) {
			return null;
		} else {
			Matcher matcher = PARTIAL_PHONE_REGEX.matcher(value);
			if (matcher.matches()) {
				return matcher.replaceFirst("$2");
			} else {
				return null;
			}
		}
	}

	public static String extractPhoneNumber(String value) {
		if (value == null) {
			return null;
		} else {
			Matcher matcher = FULL_PHONE_REGEX.matcher(value);
			if (matcher.matches()) {
				return matcher.replaceFirst("7$2");
			} else {
				return null;
			}
		}
	}

	public static String displayPartialPhoneIfMatches(String value) {
		if (value == null) {
			return null;
		} else {
			Matcher matcher = PARTIAL_PHONE_REGEX.matcher(value);
			if (matcher.matches()) {
				String phone = matcher.replaceFirst("$2");
				String formatted = format(phone);
				return PREFIX + " " + formatted;
			} else {
				return value;
			}
		}
	}

	private static String format(@NotNull String phone) {
		// Grouping follows the digit count: up to 3 digits stay as they are, 4 to 6 become "916
		// 12", 7 or 8 become "916 123-4", and 9 or 10 become "916 123-45-67".
		switch (phone.length()) {
			case 4:
			case 5:
			case 6:
				return SMALL_PHONE_PATTERN.matcher(phone).replaceFirst("$1 $2");
			case 7:
			case 8:
				return MEDIUM_PHONE_PATTERN.matcher(phone).replaceFirst("$1 $2-$3");
			case 9:
			case 10:
				return LONG_PHONE_PATTERN.matcher(phone).replaceFirst("$1 $2-$3-$4");
			default:
				return phone;
		}

	}
}
