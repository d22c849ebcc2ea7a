/*
 * Describes a deletion record holding a STRING goods code at index 1 and a STRING barcode at index
 * 2, with null defaults.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum DeleteGoodsOrBarcodesDataField implements AbstractField {
    GOODS_CODE(1, FieldType.STRING),
    BARCODE(2, FieldType.STRING);

    private final int index;
    private final FieldType type;

    DeleteGoodsOrBarcodesDataField(int index, FieldType type) {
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
     * Returns this enum's own typed array, so callers need no cast.
     */
    @Override
    public DeleteGoodsOrBarcodesDataField[] getValues() {
        return values();
    }

}
