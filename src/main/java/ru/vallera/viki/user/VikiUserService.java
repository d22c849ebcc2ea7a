package ru.vallera.viki.user;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.user.UserEntity;

/**
 * Users of the cash. A user's card is read either as a card ("SRXCASH-KEY-" and the card number)
 * or as a barcode ("X-" and the card number).
 */
public interface VikiUserService {

	String CARD_BARCODE_PREFIX = "X-";

	static boolean isVikiCard(String rawCardNumber) {
		return StringUtils.startsWith(rawCardNumber, UserEntity.SET10_CARD_PREFIX);
	}

	static String getCardNumberFromRawCardNumber(String rawCardNumber) {
		return StringUtils.removeStart(rawCardNumber, UserEntity.SET10_CARD_PREFIX);
	}

	static boolean isVikiCardBarcode(String barcode) {
		return StringUtils.startsWith(barcode, CARD_BARCODE_PREFIX);
	}

	static String getCardNumberFromRawBarcode(String barcode) {
		return StringUtils.removeStart(barcode, CARD_BARCODE_PREFIX);
	}
}
