/*
 * Describes the record of a delete-cards-by-code command: a LONG card code and a LONG card type
 * code, neither with a default value.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum DeleteCardsByCodeField implements AbstractField{
    CARD_CODE(1, FieldType.LONG),
    CARD_TYPE_CODE(1, FieldType.LONG);

    private final int index;
    private final FieldType type;

    DeleteCardsByCodeField(int index, FieldType type) {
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
    public DeleteGoodsOrBarcodesDataField[] getValues() {
        return DeleteGoodsOrBarcodesDataField.values();
    }

}
