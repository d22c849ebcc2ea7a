/*
 * Recognises card numbers made of "0" plus 11 digits, optionally preceded by a PK- or PP- prefix.
 * isScannedCard requires such a prefix.
 */
package ru.vallera.utils;

import java.util.regex.Pattern;

public class PokupaikaUtils {
	public static final String VIRTUAL_CARD_PREFIX = "PK-";
	public static final String PLASTIC_CARD_PREFIX = "PP-";
	public static final String NUMBER_PREFIX = "0";

	private static final Pattern POKUPAIKA_REGEX = Pattern.compile(String.format("(%s|%s)?(%s\\d{11})", VIRTUAL_CARD_PREFIX, PLASTIC_CARD_PREFIX, NUMBER_PREFIX), Pattern.CASE_INSENSITIVE);

	public static boolean validate(String value) {
		return value != null && POKUPAIKA_REGEX.matcher(value.toUpperCase()).matches();
	}

	public static boolean isScannedCard(String barcode) {
		return validate(barcode) && (barcode.toUpperCase().startsWith(VIRTUAL_CARD_PREFIX) || barcode.toUpperCase().startsWith(PLASTIC_CARD_PREFIX));
	}

	public static String removePrefix(String card) {
		// The removal pattern is case-sensitive and strips every occurrence anywhere, so
		// "PK-012345678901" gives "012345678901" while a lowercase "pk-" stays.
		return card != null ? card.replaceAll(String.format("(%s|%s)", PLASTIC_CARD_PREFIX, VIRTUAL_CARD_PREFIX), "") : null;
	}
}
