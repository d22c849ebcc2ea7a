/*
 * Looks up localized strings by key from the res-bank-smartsale bundle, which is built through
 * CoreResBundle together with the general bank bundle. Operation labels and error texts are read
 * here.
 */
package ru.vallera.pos.bank.smartsale;

import java.util.ResourceBundle;

import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleBankSmartsale {
    private static final String BUNDLE_NAME = "res-bank-smartsale";

    private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME, ResBundleBank.getBundle());

    public static String getString(String key){
        return resourceBundle.getString(key);
    }
}
