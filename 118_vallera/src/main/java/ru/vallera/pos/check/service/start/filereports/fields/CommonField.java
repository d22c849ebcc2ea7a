/*
 * Column positions shared by all transaction rows, such as number, date, time, type, cashier and
 * shift. Positions are one-based and must stay within the 42 columns that BaseTransaction.toString
 * writes out, or the value is stored but never emitted.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum CommonField implements IField {
    TRANSACTION_NUMBER(1),
    DATE(2),
    TIME(3),
    TRANSACTION_TYPE(4),
    CASH_NUMBER(5),
    DOC_NUMBER(6),
    CASHIER_TAB_NUM(7),
    EGAIS_DOCUMENT_TYPE(10),
    DOCUMENT_TYPE(13),
    SHIFT_NUMBER(14),
    KKM_NUMBER_OR_PRINT_GROUP(17),
    DOCUMENT_SUM(20),
    DOCUMENT_TYPE_CODE(23),
    DOCUMENT_INFORMATION(26),
    EGAIS_DOCUMENT_NUMBER(39),
    ;

    private final int index;

    CommonField(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
