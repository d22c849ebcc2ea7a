/*
 * Static barcode helpers. One looks up a purchase by an exact excise string; the others parse a
 * barcode with ParsedExciseBarcode and read one property of the result.
 */
package ru.cynelin.edo;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.PurchaseEntity;

public class EdoUtils {

	/**
	 * False for a null purchase or excise. Otherwise true when any position's excise barcode
	 * equals the string exactly.
	 */
	public static boolean isExciseExistsInPurchase(final PurchaseEntity purchase, final String excise) {
		return purchase != null && excise != null && purchase.getPositions().stream().anyMatch(pos -> excise.equals(pos.getExciseBarcode()));
	}

	/**
	 * Wraps the parse result, so a null parse makes the getters return null and the checks return
	 * false instead of throwing.
	 */
	private static Optional<ParsedExciseBarcode> optionalParsed(String barcode) {
		return Optional.ofNullable(ParsedExciseBarcode.of(barcode));
	}

	public static String extractEAN(String barcode) {
		return optionalParsed(barcode).map(ParsedExciseBarcode::getEan).orElse(null);
	}

	public static boolean isValid(String barcode) {
		return optionalParsed(barcode).map(ParsedExciseBarcode::isValid).orElse(false);
	}

	public static boolean isTobacco(String barcode) {
		return optionalParsed(barcode).map(ParsedExciseBarcode::isTobacco).orElse(false);
	}

	public static boolean isBlock(String barcode) {
		return optionalParsed(barcode).map(ParsedExciseBarcode::isBlock).orElse(false);
	}

	public static boolean isBox(String barcode) {
		return optionalParsed(barcode).map(ParsedExciseBarcode::isBox).orElse(false);
	}

	public static boolean isShoes(String barcode) {
		return optionalParsed(barcode).map(ParsedExciseBarcode::isShoes).orElse(false);
	}

	public static String checkBarcode(String barcode) {
		return optionalParsed(barcode).map(ParsedExciseBarcode::getCheckString).orElse(null);
	}

	/**
	 * Compares by check string rather than raw text, so two barcode forms with the same check
	 * string count as equal.
	 */
	public static boolean equals(String barcode1, String barcode2) {
		return StringUtils.equals(checkBarcode(barcode1), checkBarcode(barcode2));
	}

}
