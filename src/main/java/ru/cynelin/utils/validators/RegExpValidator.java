package ru.cynelin.utils.validators;

import java.util.regex.Pattern;

/**
 * A text check by a regular expression matching the whole text.
 */
public class RegExpValidator {

	private final Pattern pattern;

	private RegExpValidator(String regex) {
		pattern = Pattern.compile(regex);
	}

	public static RegExpValidator of(String regex) {
		return new RegExpValidator(regex);
	}

	public boolean valid(String text) {
		return text != null && pattern.matcher(text).matches();
	}
}
