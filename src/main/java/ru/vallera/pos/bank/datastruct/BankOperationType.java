package ru.vallera.pos.bank.datastruct;

/**
 * Kind of a card operation.
 */
public enum BankOperationType {
	SALE,
	REFUND,
	REVERSAL
}
