package ru.vallera.loyal.check.discount;

/**
 * Kind of a discount given to a position. Stored by ordinal: add new kinds at the end only.
 */
public enum DiscountType {
	SUM,
	PERCENT,
	ROUND,
	PRICE
}
