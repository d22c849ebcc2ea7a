/*
 * Keyboard layout modes, each with a style name such as "mode-qwerty", all listed in one array.
 */
package ru.vallera.viki.gwt.client.ui.keyboard;

public enum KeyboardMode {
	NUMERIC,
	QWERTY,
	SYMBOLS;

	public final String styleName = "mode-" + name().toLowerCase();
    public static String[] MODE_STYLE_NAMES = new String[] { NUMERIC.styleName, QWERTY.styleName, SYMBOLS.styleName };
}
