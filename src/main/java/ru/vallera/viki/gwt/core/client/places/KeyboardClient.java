/*
 * Callbacks the on-screen keyboard runs for each key, delimiter, backspace, action or hide press.
 */
package ru.vallera.viki.gwt.core.client.places;

/**
 * Keys of the on-screen keyboard.
 */
public interface KeyboardClient {

	void applyDelimiter(String delimiter);

	void applyKey(char keycode);

	void applyBackspace();

	void applyAction();

	void addAction();

	void applyHide();
}
