package ru.vallera.pos.fiscalprinter.atol;

import java.util.ResourceBundle;

import ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter;
import ru.vallera.pos.localization.CoreResBundle;

/**
 * Messages of the ATOL printer plugin, falling back to the fiscal printer module's bundle.
 */
public class ResBundleFiscalPrinterAtol {

	private static final String BUNDLE_NAME = "res-fiscalPrinter-atol";
	private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME, ResBundleFiscalPrinter.getBundle());

	public static String getString(String key) {
		return resourceBundle.getString(key);
	}
}
