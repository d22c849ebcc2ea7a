package ru.vallera.viki.lang;

/**
 * Short form of VikiLang.getString for the many UI texts.
 */
public class V {

	public static String L(String key, Object... args) {
		return VikiLang.getString(key, args);
	}
}
