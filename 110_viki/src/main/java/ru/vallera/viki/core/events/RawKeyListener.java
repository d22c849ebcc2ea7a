/*
 * Routes raw keys, copy and paste to the UI obtained synchronously: the keyboard manager is tried
 * first, and the dialog manager gets the event only when the keyboard manager returns false.
 */
package ru.vallera.viki.core.events;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.main.GwtUIManager;

public interface RawKeyListener {
	default void onRawKey(final Key key) {
		GwtUIManager uiManager = UIManager.getUISync();
		if (!uiManager.getKeyboardManager().onRawKey(key)) {
			uiManager.getDialogManager().onRawKey(key);
		}
	}

	default void onCopy() {
		GwtUIManager uiManager = UIManager.getUISync();
		if (!uiManager.getKeyboardManager().onCopy()) {
			uiManager.getDialogManager().onCopy();
		}
	}

	default void onPaste() {
		GwtUIManager uiManager = UIManager.getUISync();
		if (!uiManager.getKeyboardManager().onPaste()) {
			uiManager.getDialogManager().onPaste();
		}
	}

	/**
	 * Paste with the clipboard text already read. Returns whether the paste was handled.
	 */
	default boolean onPaste(String clipboard) {
		// Ignores the given clipboard text, runs the plain paste routing, and reports handled even
		// if neither manager took it.
		onPaste();
		return true;
	}
}
