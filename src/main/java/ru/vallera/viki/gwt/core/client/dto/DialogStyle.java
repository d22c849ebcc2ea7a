package ru.vallera.viki.gwt.core.client.dto;

/**
 * Colour scheme of a dialog.
 */
public enum DialogStyle {
	ALERT, WARNING, SUCCESSFUL, PANIC
}
