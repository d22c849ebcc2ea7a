package ru.vallera.pos.check;

/**
 * Additional data of a position (kept while the check is open).
 */
public enum PositionExtDataKey {
	/** "True" when the position was added by the external loyalty system. */
	EXTERNAL_LOYALTY_ADDED,
	/** The quantity of the position before the external loyalty system changed it. */
	EXTERNAL_LOYALTY_ORIGINAL_QUANTITY
}
