package ru.vallera.discounts;

/**
 * Role of a plugin in an advertising action.
 */
public enum ActionPluginType {
	CONDITIONAL_PLUGIN,
	APPLY_OBJECT,
	ACTION_RESULT
}
