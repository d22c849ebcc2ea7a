/*
 * Gives static access to the Pirit printer messages, loading the res-fiscalPrinter-pirit bundle
 * once, at class initialization, through CoreResBundle.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.util.ResourceBundle;

import ru.vallera.pos.fiscalprinter.ResBundleFiscalPrinter;
import ru.vallera.pos.localization.CoreResBundle;

/**
 * Локализация драйвера принтеров Пирит.
 */
public class ResBundleFiscalPrinterPirit {

  private static final String BUNDLE_NAME = "res-fiscalPrinter-pirit";

  private static final ResourceBundle resourceBundle = CoreResBundle.getResBundleForName(BUNDLE_NAME, ResBundleFiscalPrinter
      .getBundle());

  public static String getString(String key) {
    return resourceBundle.getString(key);
  }

  /**
   * Fills the looked-up pattern with String.format, so the stored text must contain specifiers
   * that match the params.
   */
  public static String getString(String key, Object... params) {
    return String.format(resourceBundle.getString(key), params);
  }
}
