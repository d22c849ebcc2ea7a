package ru.vallera.viki.user;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.user.exception.UserException;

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

	/** Login by PIN; the result says whether it succeeded (LOGGED, RELOGGED) or was DENIED. */
	UserInfo loginByPin(String pin);

	/** Login by a card number; an unknown card logs in the any-card user. */
	UserInfo loginByCard(String cardNumber);

	/** Login by the card number read from a barcode ("X-" removed). */
	UserInfo loginByBarcode(String cardNumber);

	/** Logs in the owner (work without a lock screen). */
	UserInfo loginAsOwner();

	void logout();

	/** The user logged in now, or null. */
	UserEntity getCurrentUser();

	UserInfo getCurrentUserInfo();

	boolean checkUserRight(VikiRight right);

	/** True when the current user holds every right of the set. */
	boolean checkUserRights(Set<VikiRight> rights);

	/** Division mode: every cashier logs in as himself; off, the one any-card user has all rights. */
	boolean isUserDivisionMode();

	void setUserDivisionMode(boolean userDivisionMode);

	/** Users of the settings list (the service engineer only for himself). */
	List<UserInfo> getVisibleUsers();

	/** All real users (not the any-card user). */
	List<UserInfo> getAllVisibleUsers();

	UserInfo findUserInfoByTabNumber(String tabNumber);

	/** The user as stored now. */
	UserInfo getUserInfo(UserInfo user);

	/** Every assignable right with whether the user holds it. */
	Map<VikiRight, Boolean> getAllRightsForUser(UserInfo user);

	/** Stores the user (a new one when not created yet; its role gets defaultRights when it has none). */
	UserInfo updateUser(UserInfo user, EnumSet<VikiRight> defaultRights) throws UserException;

	/** Stores a new cashier. */
	UserInfo createUser(UserInfo user) throws UserException;

	/** Stores a new user with the name and rights of the given one. */
	UserInfo duplicateUser(UserInfo user) throws UserException;

	boolean deleteUser(UserInfo user) throws UserException;
}
