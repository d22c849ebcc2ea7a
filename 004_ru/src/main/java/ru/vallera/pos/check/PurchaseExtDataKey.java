/*
 * Enumerates the keys allowed for extended purchase data and resolves them from text.
 */
package ru.vallera.pos.check;

/**
 * Доступные ключи расширенных данных покупки
 * 
 */
public enum PurchaseExtDataKey {
	EGAIS_URL_EXCISE, EGAIS_URL_BEER, EGAIS_SIGN_EXCISE, EGAIS_SIGN_BEER, EGAIS_CANCEL_SIGN_EXCISE, EGAIS_CANCEL_SIGN_BEER, EGAIS_CANCEL_URL_EXCISE, 
	EGAIS_CANCEL_URL_BEER, FN_PRINT_DATETIME, DEFER_COMMENT, CORRECTION_NUMBER, CORRECTION_TYPE, CORRECTION_DATE, CORRECTION_NAME, 
	ADDITIONAL_REQUISITE_NAME, ADDITIONAL_REQUISITE_VALUE, DEFER_ORIGINAL_ID, DEFER_PARENT_ID, 
	EXTERNAL_LOYALTY_PURCHASE_ID, EXTERNAL_LOYALTY_APPLY_TYPE, EXTERNAL_LOYALTY_BONUS_SPEND_SUM, EXTERNAL_LOYALTY_DISCOUNT_NEXT_STEP_PERCENT, EXTERNAL_LOYALTY_DISCOUNT_NEXT_STEP_REMINDER;
	
	
	/**
	 * Matches names ignoring case, e.g. "defer_comment" gives DEFER_COMMENT; an unknown or null
	 * key returns null, so callers must check before use.
	 */
	public static PurchaseExtDataKey of(String key) {
		for (PurchaseExtDataKey v : values()) {
			if (v.name().equalsIgnoreCase(key)) {
				return v;
			}
		}
		return null;
	}
	
}
