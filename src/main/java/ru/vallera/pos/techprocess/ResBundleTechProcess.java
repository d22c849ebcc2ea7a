/*
 * Looks up tech-process texts in the bundle named res-techprocess, loaded once through
 * CoreResBundle, and fills in parameters with String.format when any are given.
 */
package ru.vallera.pos.techprocess;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

/**
 * Messages of the tech process.
 */
public class ResBundleTechProcess {

	private static final String BUNDLE_NAME = "res-techprocess";
	private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME);

	public static String getString(String key, Object... params) {
		// With no params the text is returned as stored, so a message holding a literal % needs no
		// escaping; a missing key throws MissingResourceException, as ResourceBundle does.
		return (params.length > 0) ? String.format(resourceBundle.getString(key), params) : resourceBundle.getString(key);
	}
}
