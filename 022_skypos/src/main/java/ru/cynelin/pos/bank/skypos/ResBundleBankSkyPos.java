/*
 * Provides localized text for this plugin's operation names from the res-bank-skypos bundle, which
 * is loaded through CoreResBundle together with the general bank bundle.
 */
package ru.cynelin.pos.bank.skypos;

import java.util.ResourceBundle;

import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.localization.CoreResBundle;

/**
 * Класс для локализованного текста, внедренного в код
 */
public class ResBundleBankSkyPos {
    private static final String BUNDLE_NAME = "res-bank-skypos";
    private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME, ResBundleBank.getBundle());

    public static String getString(String key) {
        // An unknown key makes ResourceBundle throw MissingResourceException.
        return resourceBundle.getString(key);
    }
}
