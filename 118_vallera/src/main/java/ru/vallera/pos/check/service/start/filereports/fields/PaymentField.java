/*
 * Column positions for payment rows; PaymentTransaction writes the same payment amount into both
 * SUM_1 and SUM_2.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum PaymentField implements IField {
    PAYMENT_CODE(9),
    SUM_1(10),
    PAYMENT_TYPE(11),
    SUM_2(12)
    ;

    private final int index;

    PaymentField(int index) {
        this.index = index;
    }
    @Override
    public int getIndex() {
        return index;
    }
}
