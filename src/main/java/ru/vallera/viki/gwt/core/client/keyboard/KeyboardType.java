package ru.vallera.viki.gwt.core.client.keyboard;

/**
 * Kind of on-screen keyboard.
 */
public enum KeyboardType {
	QWERTY, NUMPAD
}
