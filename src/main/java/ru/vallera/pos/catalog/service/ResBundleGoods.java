/*
 * Loads the res-goods bundle once, when the class is initialised, and returns its messages by key.
 */
package ru.vallera.pos.catalog.service;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

/**
 * Messages of the goods catalog (sale limits).
 */
public class ResBundleGoods {

	private static final String BUNDLE_NAME = "res-goods";
	private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME);

	public static String getString(String key) {
		// A key missing from the bundle throws MissingResourceException.
		return resourceBundle.getString(key);
	}
}
