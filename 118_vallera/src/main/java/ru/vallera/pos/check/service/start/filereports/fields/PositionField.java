/*
 * Column positions for purchase line rows, including the excise and alcohol fields from 32 upward.
 * The highest position, 42, is the last column that BaseTransaction.toString writes, so a new
 * field must not go beyond it.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum  PositionField implements IField {
    GOODS_CODE(8),
    PRICE_START(10),
    QUANTITY(11),
    SUM_START_WITHOUT_DISC(12),
    PRICE_END(15),
    SUM_END(16),
    ARTICLE(18),
    BARCODE(19),
    SUM_START(20),
    NOMENCLATURE_TYPE(32),
    MARKED_BARCODE(33),
    EGAIS_EXCISE_BARCODE(34),
    EGAIS_ALC_CODE(39),
    EGAIS_QUANTITY_FROM_TTN(40),
    EGAIS_FORM_A_NUMBER(41),
    EGAIS_FORM_B_NUMBER(42)
    ;

    private final int index;

    PositionField(int index) {
        this.index = index;
    }
    @Override
    public int getIndex() {
        return index;
    }
}
