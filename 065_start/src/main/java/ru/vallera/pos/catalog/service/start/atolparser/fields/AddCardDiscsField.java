/*
 * Describes the six fields of a discount card record at indices 1 to 6: a LONG card code and type,
 * a STRING number, DATE begin and end, and a BOOLEAN active flag. No constant overrides
 * getDefaultValue, so every default is the interface's null.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum AddCardDiscsField implements AbstractField{
    CARD_CODE(1, FieldType.LONG),
    CARD_TYPE(2, FieldType.LONG),
    CARD_NUMBER(3, FieldType.STRING),
    DATE_BEGIN(4, FieldType.DATE),
    DATE_END(5, FieldType.DATE),
    ACTIVE(6, FieldType.BOOLEAN);

    private final int index;
    private final FieldType type;

    AddCardDiscsField(int index, FieldType type) {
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
    public AbstractField[] getValues() {
        return values();
    }

}
