/*
 * Gives static access to the res-NewPaySBP resource bundle, obtained through CoreResBundle, with
 * plain and formatted lookups.
 */
package ru.cynelin.newpay;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleNewPay {
    private static final String BUNDLE_NAME = "res-NewPaySBP";
    private static final ResourceBundle resourceBundle =
            CoreResBundle.getResBundleForName(BUNDLE_NAME, getBundle());

    public static String getString(String key) {
        return resourceBundle.getString(key);
    }

    /**
     * The pattern is filled by String.format, so it needs specifiers such as %s. ResourceBundle
     * throws MissingResourceException for an unknown key.
     */
    public static String getString(String key, Object... params) {
        return String.format(getString(key), params);
    }

    public static ResourceBundle getBundle() {
        return resourceBundle;
    }
}
