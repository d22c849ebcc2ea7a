/*
 * Describes a barcode record: a STRING barcode at 1, a STRING goods code at 2 and a QUANTITY ratio
 * at 4. No constant uses index 3.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum BarcodeDataField implements AbstractField {
    BARCODE(1, FieldType.STRING),
    CODE(2, FieldType.STRING),
    BARCODE_RATIO(4, FieldType.QUANTITY);

    private final int index;
    private FieldType type;

    BarcodeDataField(int index, FieldType type) {
        this.index = index;
        this.type = type;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public FieldType getType() {
        return type;
    }

    /**
     * Returns this enum's own array type, so no cast is needed.
     */
    @Override
    public BarcodeDataField[] getValues() {
        return values();
    }


}
