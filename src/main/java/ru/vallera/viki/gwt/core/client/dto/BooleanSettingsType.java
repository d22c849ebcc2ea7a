package ru.vallera.viki.gwt.core.client.dto;

/**
 * How a boolean settings item is drawn.
 */
public enum BooleanSettingsType {
	TOGGLE, CHECKBOX, RADIOBUTTON
}
