/*
 * Maps each discount column of a transaction row to its one-based position, which BaseTransaction
 * uses as the key for the stored value.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum BaseDiscountField implements IField {
    DISCOUNT_TYPE(10),
    DISCOUNT_SUM(12),
    DISCOUNT_SCHEME_CODE(15),
    DISCOUNT_CODE(16)
    ;

    private final int index;

    BaseDiscountField(int index) {
        this.index = index;
    }
    @Override
    public int getIndex() {
        return index;
    }
}
