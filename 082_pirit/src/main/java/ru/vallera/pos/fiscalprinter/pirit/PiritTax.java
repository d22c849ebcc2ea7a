/*
 * Converts a catalog Tax rate into the Pirit-side constant, and then into the numeric tax slot the
 * device expects, where the slots for the 20% and 22% rates depend on whether the target model is
 * a Pirit.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import ru.vallera.pos.start.VikiFiscalModel;
import ru.cynelin.start.catalog.Tax;

/**
 * Перечисление ставок НДС, поддерживаемых Пирит
 */
public enum PiritTax {
  NDS_20,
  NDS_10,
  NDS_0,
  NDS_NO_TAX,
  NDS_20_CALCULATED,
  NDS_10_CALCULATED,
  NDS_5,
  NDS_7,
  NDS_5_CALCULATED,
  NDS_7_CALCULATED,
  NDS_22,
  NDS_22_CALCULATED;

  /**
   * Maps each value to the constant with the same name; a Tax value not listed falls past the
   * switch to NDS_20, and a null tax throws NullPointerException at the switch.
   */
  public static PiritTax getByTax(Tax tax) {
    switch (tax) {
      case NDS_NO_TAX:
        return NDS_NO_TAX;
      case NDS_0:
        return NDS_0;
      case NDS_10:
        return NDS_10;
      case NDS_10_CALCULATED:
        return NDS_10_CALCULATED;
      case NDS_20:
        return NDS_20;
      case NDS_20_CALCULATED:
        return NDS_20_CALCULATED;
      case NDS_5:
        return NDS_5;
      case NDS_7:
        return NDS_7;
      case NDS_5_CALCULATED:
        return NDS_5_CALCULATED;
      case NDS_7_CALCULATED:
        return NDS_7_CALCULATED;
      case NDS_22:
        return NDS_22;
      case NDS_22_CALCULATED:
        return NDS_22_CALCULATED;
    }
    return NDS_20;
  }

  /**
   * Only the 20% and 22% rates vary by model: for a Pirit, NDS_20 is slot 0 and NDS_22 is slot 10,
   * while for other models NDS_20 moves to 100 and NDS_22 takes slot 0, with the calculated
   * variants following the same pattern (4/101 and 11/4).
   */
  public int getFiscalId(VikiFiscalModel fiscalModel) {
    switch (this) {
      case NDS_NO_TAX:
        return 3;
      case NDS_0:
        return 2;
      case NDS_10:
        return 1;
      case NDS_10_CALCULATED:
        return 5;
      case NDS_20:
        return fiscalModel.isPirit() ? 0 : 100;
      case NDS_20_CALCULATED:
        return fiscalModel.isPirit() ? 4 : 101;
      case NDS_5:
        return 6;
      case NDS_7:
        return 7;
      case NDS_5_CALCULATED:
        return 8;
      case NDS_7_CALCULATED:
        return 9;
      case NDS_22:
        return fiscalModel.isPirit() ? 10 : 0;
      case NDS_22_CALCULATED:
        return fiscalModel.isPirit() ? 11 : 4;
    }
    return 0;
  }
}
