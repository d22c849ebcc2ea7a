package ru.vallera.pos.settings;

/**
 * Payment types of the payment dialog that a hot key can be bound to (see
 * CashSettings.getPaymentHotKeys).
 */
public enum PaymentTypeHotKey {
	CASH_PAYMENT("Наличные"),
	BANK_PAYMENT("Банковская карта"),
	BARTER_PAYMENT("Встречное предоставление"),
	INTERNET_PAYMENT("Интернет-оплата");

	private final String description;

	PaymentTypeHotKey(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Whether the type can be offered on this cash: barter only when it is switched on in the
	 * cash settings.
	 */
	public static boolean filterPaymentType(PaymentTypeHotKey type) {
		return type != BARTER_PAYMENT || SettingsManager.getSettings(CashSettings.class).isUseBarter();
	}
}
