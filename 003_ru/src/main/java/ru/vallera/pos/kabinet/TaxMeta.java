/*
 * Maps VAT rates between the catalogue Tax enum, spreadsheet text and this enum, keeping separate
 * 18% constants. When a 20% Tax is converted, the result depends on whether the fiscal printer
 * reports the 20% rate as active. The printer is looked up lazily from the bundle manager.
 */
package ru.vallera.pos.kabinet;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.catalog.Tax;

public enum TaxMeta {
    NDS_NO_TAX, NDS_0, NDS_10, NDS_18, NDS_20, NDS_10_CALCULATED, NDS_18_CALCULATED, NDS_20_CALCULATED;

    private static FiscalPrinter fiscalPrinter;

    /**
     * Computed while the class loads, so if Tax.DEFAULT is a 20% rate, this already queries the
     * printer bean.
     */
    public static final TaxMeta DEFAULT = TaxMeta.of(Tax.DEFAULT);

    /**
     * The bean is cached after the first successful lookup. While it is missing, each call retries
     * the lookup and answers false.
     */
    private static boolean isTax20Activate() {
        if (fiscalPrinter == null) {
            fiscalPrinter = VikiBundleManager.getBean(FiscalPrinter.class);
        }

        return fiscalPrinter != null && fiscalPrinter.isTax20Activate();
    }

    public static TaxMeta of(Tax tax) {
        if (tax == null) {
            return null;
        }

        switch (tax) {
            case NDS_NO_TAX:
                return NDS_NO_TAX;
            case NDS_0:
                return NDS_0;
            case NDS_10:
                return NDS_10;
            case NDS_20:
                return isTax20Activate() ? NDS_20 : NDS_18; // проверяем активность нового ставки
            case NDS_10_CALCULATED:
                return NDS_10_CALCULATED;
            case NDS_20_CALCULATED:
                return isTax20Activate() ? NDS_20_CALCULATED : NDS_18_CALCULATED; // проверяем активность нового ставки
            // Tax values not listed here map to null.
            default:
                return null;
        }
    }

    /**
     * Both the 18% and 20% constants map to the 20% Tax. So NDS_18 run through toTax and then of
     * becomes NDS_20 when the printer has the 20% rate active.
     */
    public Tax toTax() {
        switch (this) {
            case NDS_NO_TAX:
                return Tax.NDS_NO_TAX;
            case NDS_0:
                return Tax.NDS_0;
            case NDS_10:
                return Tax.NDS_10;
            case NDS_18:
            case NDS_20:
                return Tax.NDS_20;
            case NDS_10_CALCULATED:
                return Tax.NDS_10_CALCULATED;
            case NDS_18_CALCULATED:
            case NDS_20_CALCULATED:
                return Tax.NDS_20_CALCULATED;
        }
        return null;
    }

    /**
     * Trims and lower-cases the text before matching, so " НДС 10% " gives NDS_10. Null, blank and
     * unrecognised text all give NDS_NO_TAX.
     */
    public static TaxMeta of(String rawValue) {
        switch (StringUtils.trimToEmpty(rawValue).toLowerCase()) {
            case "":
                return NDS_NO_TAX;
            case "ндс 0%":
                return NDS_0;
            case "ндс 10%":
                return NDS_10;
            case "ндс 18%":
                return NDS_18;
            case "ндс 20%":
                return NDS_20;
            case "ндс расчетная 10%":
                return NDS_10_CALCULATED;
            case "ндс расчетная 18%":
                return NDS_18_CALCULATED;
            case "ндс расчетная 20%":
                return NDS_20_CALCULATED;
            default:
                return NDS_NO_TAX;
        }
    }
}
