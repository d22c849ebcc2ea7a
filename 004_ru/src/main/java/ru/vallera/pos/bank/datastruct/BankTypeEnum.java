package ru.vallera.pos.bank.datastruct;

/**
 * Содержит коды типов банков.
 */
public enum BankTypeEnum {
	/**
	 * Codes are matched exactly by getTypeByCode; values not listed here resolve to UNKNOWN, never
	 * to an exception.
	 */
	UNKNOWN(0), //Не определен
	BANK(1), //Обычный банк
	SBERBANK(2), //Сбербанк
	INTERNET_BANKING(3), //Банк с поддержкой эквайринга через Интернет
	PAYMENT_SYSTEM(4); //Платежная система (оплата по QR)

	private BankTypeEnum(int code) {
		this.code = code;
	}

	public final int code;

	/**
	 * Возвращает {@link BankTypeEnum} по его коду при возможности, иначе UNKNOWN.
	 * @param code - код банка
	 * @return - тип банка по коду.
	 */
	public static BankTypeEnum getTypeByCode(Integer code) {
		if (code == null) return UNKNOWN;
		for (BankTypeEnum b : values()) {
			if (b.code == code) return b;
		}
		return UNKNOWN;
	}
}
