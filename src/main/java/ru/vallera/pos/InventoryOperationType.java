package ru.vallera.pos;

/**
 * Kind of a money operation in the cash drawer.
 */
public enum InventoryOperationType {
	/** Внесение */
	CASH_IN,
	/** Изъятие */
	CASH_OUT
}
