/*
 * Keyboard languages, each with a style name such as "lang-en", gathered into one array.
 */
package ru.vallera.viki.gwt.client.ui.keyboard;

public enum KeyboardLanguage {
	EN,
	RU;

	public final String styleName = "lang-" + name().toLowerCase();
	public static String[] LANG_STYLE_NAMES = new String[]{KeyboardLanguage.EN.styleName, KeyboardLanguage.RU.styleName};

}
