/*
 * Returns localized strings from the "res-document" bundle, which is looked up once when the class
 * is initialized.
 */
package ru.vallera.pos.check;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleDocument {
	
	private static final String BUNDLE_NAME = "res-document";
    private static ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME);
    
    /**
     * ResourceBundle.getString throws MissingResourceException for a key that is not in the
     * bundle.
     */
    public static String getString(String key) {
        return resourceBundle.getString(key);
    }

}
