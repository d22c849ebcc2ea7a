package ru.vallera.viki.gwt.main.keyboard.keys;

import ru.vallera.pos.key.Key;

/**
 * Receiver of what the keyboard (and a keyboard-wedge scanner) sends to the browser.
 */
public interface KeyEventHandler {

	/**
	 * One key of the embedded browser.
	 */
	void onKeyEvent(Key key);

	/**
	 * Characters the browser got in one fast burst (a scanner).
	 */
	void onKeySequence(String keySequence);

	void onCopy();

	void onPaste();
}
