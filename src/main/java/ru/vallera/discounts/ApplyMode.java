package ru.vallera.discounts;

/**
 * How an advertising action comes into a check. Stored by name.
 */
public enum ApplyMode {
	/** applied by the calculation when its conditions hold */
	AUTOMATIC,
	/** applied only when the cashier chose it */
	MANUAL,
	/** applied always (e.g. rounding) */
	UNCONDITIONAL
}
