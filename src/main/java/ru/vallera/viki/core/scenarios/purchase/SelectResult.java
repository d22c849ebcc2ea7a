package ru.vallera.viki.core.scenarios.purchase;

/**
 * The choice made in a selection: pick an item, or delete the current one.
 */
public enum SelectResult {
	SELECT,
	DELETE
}
