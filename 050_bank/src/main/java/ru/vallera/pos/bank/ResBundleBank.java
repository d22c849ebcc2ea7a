/*
 * Loads the "res-bank" bundle once at class initialisation via CoreResBundle and returns its
 * strings, formatting them with String.format only when parameters are given.
 */
package ru.vallera.pos.bank;

import java.util.ResourceBundle;

import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleBank {
    
    private static final String BUNDLE_NAME = "res-bank";
    private static final ResourceBundle resourceBundle;
    
    static {
        resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME);
    }
    
    public static String getString(String key, Object... params) {
        // Without parameters the raw text is returned, so a literal % in it is not treated as a
        // format specifier.
        return (params.length > 0) ? String.format(resourceBundle.getString(key), params) : resourceBundle.getString(key);
    }

    public static ResourceBundle getBundle() {
        return resourceBundle;
    }
}
