/*
 * Pairs each licence option with a bit index and a display label; the two constants fix the
 * indices 0 and 1.
 */
package ru.vallera.pos.fiscalprinter;

public enum LicenseOptionInfo {

    PRINT_TAG_1200(0,"Печать тега 1200"),
    TRANSFER_MARKCODE_444D(1,"Передавать код маркировки 0x44 0x4D");

    private int bit;
    private String description;

    LicenseOptionInfo(int bit, String description) {
        this.bit = bit;
        this.description = description;
    }

    public int getBit() {
        return bit;
    }

    public String getDescription() {
        return description;
    }

}
