package ru.vallera.pos.fiscalprinter;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

/**
 * Messages of the fiscal printer module; the printer drivers' bundles fall back to this one.
 */
public class ResBundleFiscalPrinter {

	private static final String BUNDLE_NAME = "res-fiscalPrinter";
	private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME);

	public static String getString(String key, Object... params) {
		return (params.length > 0) ? String.format(resourceBundle.getString(key), params) : resourceBundle.getString(key);
	}

	public static ResourceBundle getBundle() {
		return resourceBundle;
	}
}
