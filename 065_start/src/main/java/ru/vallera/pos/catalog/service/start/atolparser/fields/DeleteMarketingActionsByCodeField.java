/*
 * Describes the record for deleting marketing actions by code: a LONG begin code at index 1 and a
 * LONG end code at index 2, both with null defaults.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum DeleteMarketingActionsByCodeField implements AbstractField{
    ACTION_CODE_BEGIN(1, FieldType.LONG),
    ACTION_CODE_END(2, FieldType.LONG);

    private final int index;
    private final FieldType type;

    DeleteMarketingActionsByCodeField(int index, FieldType type) {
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
