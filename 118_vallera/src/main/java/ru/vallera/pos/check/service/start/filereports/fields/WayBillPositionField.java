/*
 * Column positions for waybill line rows. Each position matches a PositionField column, with SUM
 * lining up with SUM_END at 16, so waybill lines and purchase lines share one column layout.
 */
package ru.vallera.pos.check.service.start.filereports.fields;

public enum WayBillPositionField implements IField {
    GOODS_CODE(8),
    PRICE(10),
    QUANTITY(11),
    SUM(16),
    BARCODE(19),
    TYPE(32),
    EXCISE_BARCODES(34),
    ALC_CODE(39),
    QUANTITY_FROM_TTN(40),
    FORM_A(41),
    FORM_B(42);

    private final int index;

    WayBillPositionField(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }
}
