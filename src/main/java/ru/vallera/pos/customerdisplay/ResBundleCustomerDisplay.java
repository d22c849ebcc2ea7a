/*
 * Looks up localized texts of the customer display module in the res-customerdisplay bundle,
 * loaded once at class initialization; an unknown key throws MissingResourceException.
 */
package ru.vallera.pos.customerdisplay;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleCustomerDisplay {

	private static final String BUNDLE_NAME = "res-customerdisplay";
	private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME);

	public static String getString(String key) {
		return resourceBundle.getString(key);
	}
}
