/*
 * Chooses where a barcode picture sits across the printer ribbon.
 */
package ru.vallera.pos.fiscalprinter.shtrih.utils;

public enum Alignment {
    /**
     * CENTER and RIGHT padding is counted in whole bytes, rounding down; a picture wider than the
     * ribbon gets none.
     */
    LEFT, CENTER, RIGHT

}
