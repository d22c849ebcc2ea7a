/*
 * Codes for the EGAIS document type column; waybill rows write ACCEPTANCE through the Long add
 * overload.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

public enum EgaisDocumentType {
    ACCEPTANCE(0),
    RETURN_TO_SHIPPER(1),
    EXPENSE(2),
    CHARGE_ON(3),
    WRITE_OFF(4)
    ;

    private long index;
    EgaisDocumentType(long index) {
        this.index = index;
    }

    public long getIndex() {
        return index;
    }
}
