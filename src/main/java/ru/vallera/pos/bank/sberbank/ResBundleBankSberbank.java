/*
 * Looks up Sberbank module texts by key. The bundle is built once at class initialization by
 * CoreResBundle from this name and the general bank bundle.
 */
package ru.vallera.pos.bank.sberbank;

import java.util.ResourceBundle;

import ru.vallera.pos.bank.ResBundleBank;
import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleBankSberbank {
	private static final String BUNDLE_NAME = "res-bank-sberbank";

	private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME, ResBundleBank.getBundle());

	/**
	 * ResourceBundle.getString throws MissingResourceException for an unknown key instead of
	 * returning null.
	 */
	public static String getString(String key) {
		return resourceBundle.getString(key);
	}
}
