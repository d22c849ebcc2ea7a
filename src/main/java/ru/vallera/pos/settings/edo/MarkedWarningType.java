package ru.vallera.pos.settings.edo;

/**
 * How marked goods are pointed out to the cashier: highlighted, or not at all.
 */
public enum MarkedWarningType {
	NONE,
	HIGHLIGHT
}
