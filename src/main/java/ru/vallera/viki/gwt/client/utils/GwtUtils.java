package ru.vallera.viki.gwt.client.utils;

import java.util.Collection;

import com.google.gwt.dom.client.Element;

import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;

/**
 * String helpers for the browser code, where commons-lang is not available (GWT-translatable: JRE
 * emulation only).
 */
public final class GwtUtils {

	public static final String[] SUBLIST_PREFIX = {"·", "•", "◾", "‣", "⁃", "∙", "◦"};
	public static final String[] CLEAR_PREFIX = {"", "", "", "", "", "", ""};

	private GwtUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isNotEmpty(Collection<?> value) {
		return value != null && !value.isEmpty();
	}

	public static String trimToEmpty(String value) {
		return value == null ? "" : value.trim();
	}

	public static <T> T defaultIfNull(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	/**
	 * The text if the condition holds, else an empty string (for style names).
	 */
	public static String orElse(boolean condition, String text) {
		return condition ? text : "";
	}

	/**
	 * The first count lines of the value, joined by the delimiter.
	 */
	public static String getFirstLines(String value, String delimiter, int count) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = value.indexOf(delimiter, start);
			if (end < 0) {
				result.append(value.substring(start));
				return result.toString();
			}
			result.append(value, start, end);
			if (i < count - 1) {
				result.append(delimiter);
			}
			start = end + delimiter.length();
		}
		return result.toString();
	}

	public static boolean startsWithAny(String value, String... prefixes) {
		if (value == null) {
			return false;
		}
		for (String prefix : prefixes) {
			if (value.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces each search string by the replacement at the same index.
	 */
	public static String replaceEach(String value, String[] search, String[] replacement) {
		if (value == null) {
			return null;
		}
		String result = value;
		for (int i = 0; i < search.length; i++) {
			result = result.replace(search[i], replacement[i]);
		}
		return result;
	}

	/**
	 * Sets the boolean attribute on the element (present when true, removed otherwise), for the
	 * style sheet to select on.
	 */
	public static void setAttribute(Element element, String name, Boolean value) {
		if (Boolean.TRUE.equals(value)) {
			element.setAttribute(name, "");
		} else {
			element.removeAttribute(name);
		}
	}

	/**
	 * Order of document positions by identity: numbers by value ("9" before "10"), other text as
	 * text, a missing identity first.
	 */
	public static int compareIdentity(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (isDigits(a) && isDigits(b) && a.length() != b.length()) {
			return a.length() - b.length();
		}
		return a.compareTo(b);
	}

	public static int compareIdentity(EgaisDocumentPositionAction a, EgaisDocumentPositionAction b) {
		return compareIdentity(a.getIdentity(), b.getIdentity());
	}

	private static boolean isDigits(String value) {
		if (value.isEmpty()) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
