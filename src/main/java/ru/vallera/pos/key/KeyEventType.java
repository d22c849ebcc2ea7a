package ru.vallera.pos.key;

/**
 * How a key press was read: as a typed character or as a raw key code.
 */
public enum KeyEventType {
	KEY_CHAR,
	KEY_RAW
}
