/*
 * Describes a marketing condition record: a LONG event code at 1, an INTEGER condition at 2 and
 * eight STRING parameters at 3 to 10. PARAM_n sits at index n + 2, so PARAM_8 is at 10. All
 * defaults are null.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum AddMarketingConditionsField implements AbstractField {
    EVENT_CODE(1,FieldType.LONG),
    CONDITION(2,FieldType.INTEGER),
    PARAM_1(3,FieldType.STRING),
    PARAM_2(4,FieldType.STRING),
    PARAM_3(5,FieldType.STRING),
    PARAM_4(6,FieldType.STRING),
    PARAM_5(7,FieldType.STRING),
    PARAM_6(8,FieldType.STRING),
    PARAM_7(9,FieldType.STRING),
    PARAM_8(10,FieldType.STRING);

    private final int index;
    private final FieldType type;


    AddMarketingConditionsField(int index, FieldType type) {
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
