/*
 * Describes the record of a delete-cards-by-number command: one STRING card number at index 1,
 * with no default value.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum DeleteCardsByNumberField implements AbstractField{
    CARD_NUMBER(1, FieldType.STRING);

    private final int index;
    private final FieldType type;

    DeleteCardsByNumberField(int index, FieldType type) {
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
