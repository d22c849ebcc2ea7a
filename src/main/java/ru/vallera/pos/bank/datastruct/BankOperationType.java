package ru.vallera.pos.bank.datastruct;

/**
 * Kind of a card operation.
 */
public enum BankOperationType {
	SALE,
	REFUND,
	REVERSAL;

	/**
	 * The operation as printed on slips.
	 */
	public String getDescription() {
		switch (this) {
			case SALE:
				return "Оплата";
			case REFUND:
				return "Возврат";
			default:
				return "Отмена";
		}
	}
}
