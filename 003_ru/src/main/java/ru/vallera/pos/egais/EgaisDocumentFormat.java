/*
 * Maps each supported waybill format to its FormatType, its numeric version and a display label;
 * the label is built once in the constructor from a fixed prefix plus the version, so
 * EGAIS_WAY_BILL_V_3 ends in 3.
 */
package ru.vallera.pos.egais;

import ru.vallera.pos.egais.documents.FormatType;

public enum EgaisDocumentFormat {
    EGAIS_WAY_BILL_V_2(FormatType.WAY_BILL_V_2, 2),
    EGAIS_WAY_BILL_V_3(FormatType.WAY_BILL_V_3, 3),
    ;

    private final FormatType type;
    private final int version;
    private final String description;

    EgaisDocumentFormat(FormatType type, int version) {
        this.type = type;
        this.version = version;
        this.description = "Версия " + version;
    }

    public FormatType getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }
}
