/*
 * Looks up localized strings by key in the res-common bundle, loaded once at class initialization;
 * an unknown key makes ResourceBundle.getString throw MissingResourceException.
 */
package ru.vallera.pos.catalog.service;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleCommon {

    private static final String BUNDLE_NAME = "res-common";

    private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME);

    public static String getString(String key) {
        return resourceBundle.getString(key);
    }

}
