/*
 * Masks card numbers for slips and logs: the part before "=" keeps a visible head and tail, and
 * everything after "=" becomes mask characters. All public overloads end in one private method
 * that shows the last four characters and optionally the first six.
 */
package ru.vallera.pos.bank;

import org.apache.commons.lang3.StringUtils;

public class BankUtils {

	public static String maskCardNumber(String cardNumber) {
		return maskCardNumber(cardNumber, false);
	}

	public static String maskCardNumber(String cardNumber, boolean forceMasking) {
		return maskCardNumber(cardNumber, forceMasking, false);
	}

	/**
	 * Adds a marker only when masking changed the value, so a value left unmasked is logged as is.
	 */
	public static String maskCardNumberForLog(String cardNumber) {
		String maskedCardNumber = maskCardNumber(cardNumber, false, false);
		if (maskedCardNumber != null && !maskedCardNumber.equals(cardNumber)) {
			return maskedCardNumber + " (masked by cash)";
		}
		return maskedCardNumber;
	}

	public static String maskCardNumber(String cardNumber, boolean forceMasking, boolean showFirstSixDigits) {
		return maskCardNumber(cardNumber, showFirstSixDigits ? 6 : 0, 4, '*', forceMasking);
	}

	/**
	 * Example: "1234567890=999" with no visible head gives "******7890=***"; a blank number gives
	 * null, and a non-digit part before "=" stays unmasked unless forceMasking is set.
	 */
	private static String maskCardNumber(String cardNumber, int visibleInTheBeginning, int visibleInTheEnd, char maskSymbol, boolean forceMasking) {
		if (StringUtils.isBlank(cardNumber)) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String[] splitted = cardNumber.split("=");
		if (forceMasking || splitted[0].matches("^\\d+$")) {
			// Parts no longer than head plus tail, such as "1234" with four visible, are kept
			// whole since nothing would be hidden.
			if (splitted[0].length() > visibleInTheBeginning + visibleInTheEnd) {
				sb.append(splitted[0], 0, visibleInTheBeginning);
				sb.append(StringUtils.leftPad("", splitted[0].length() - visibleInTheBeginning - visibleInTheEnd, maskSymbol));
				sb.append(splitted[0].substring(splitted[0].length() - visibleInTheEnd));
			} else {
				sb.append(splitted[0]);
			}
		} else {
			sb.append(splitted[0]);
		}
		if (splitted.length > 1) {
			sb.append('=').append(StringUtils.leftPad("", splitted[1].length(), maskSymbol));
		}
		return sb.toString();
	}
}
