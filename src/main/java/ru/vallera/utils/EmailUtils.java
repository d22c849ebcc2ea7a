package ru.vallera.utils;

import java.util.regex.Pattern;

/**
 * E-mail addresses.
 */
public final class EmailUtils {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-zА-Яа-я]{2,}$");

	private EmailUtils() {
	}

	/**
	 * Whether the text is one e-mail address, e.g. "name@shop.ru".
	 */
	public static boolean validate(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * Sends the text to the address through the cash's mail server ({@link InternetUtils}).
	 */
	public static void sendEmail(String subject, String text, String email) throws Exception {
		InternetUtils.sendEmail(subject, text, email);
	}

	/**
	 * Whether the text is empty (no address given) or one e-mail address.
	 */
	public static boolean validateEmpty(String email) {
		return email == null || email.trim().isEmpty() || validate(email);
	}
}
