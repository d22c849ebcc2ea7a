/*
 * Codes for the DOCUMENT_TYPE_CODE column; setDocumentTypeCode writes the numeric id, not the
 * constant name.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

public enum DocumentTypeCode {
    SALE(1),
    RETURN(2),
    ANNUL(3),
    MONEY_IN(5),
    MONEY_OUT(6),
    OPEN_SHIFT(7),
    CLOSE_SHIFT(9),
    TARE_OPENING(12)
    ;

    private int id;
    DocumentTypeCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
