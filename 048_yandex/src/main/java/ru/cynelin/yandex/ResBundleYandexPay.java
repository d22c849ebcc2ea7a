/*
 * Holds one resource bundle, resolved once in the static initializer through CoreResBundle, and
 * serves its strings either as stored or filled in by String.format.
 */
package ru.cynelin.yandex;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleYandexPay {
    private static final String BUNDLE_NAME = "res-YandexPaySBP";
    private static final ResourceBundle resourceBundle;

    static {
        resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME, getBundle());
    }

    public static String getString(String key) {
        return resourceBundle.getString(key);
    }

    public static String getString(String key, Object... params) {
        // Example: a pattern "%s of %s" with params 1 and 2 gives "1 of 2"; a missing key throws
        // MissingResourceException from the single-argument getString.
        return String.format(getString(key), params);
    }

    public static ResourceBundle getBundle() {
        return resourceBundle;
    }
}
