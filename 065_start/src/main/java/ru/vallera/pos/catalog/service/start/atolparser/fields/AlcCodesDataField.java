/*
 * Describes an alcohol code record of two STRING fields, the code at index 1 and the alcohol code
 * at index 2, with no default values.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum AlcCodesDataField implements AbstractField {
    CODE(1, FieldType.STRING),
    ALC_CODE(2, FieldType.STRING);


    private final int index;
    private final FieldType type;

    AlcCodesDataField(int index, FieldType type) {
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

    @Override
    public BarcodeDataField[] getValues() {
        return BarcodeDataField.values();
    }


}
