package ru.vallera.discounts;

/**
 * Kind of the action a discount comes from; decides how discounts of different actions interact.
 */
public enum ActionType {
	DEFAULT,
	DISCOUNT,
	DISCOUNT_GOODS,
	FIX_PRICE,
	SECOND_PRICE,
	SET_GOODS
}
