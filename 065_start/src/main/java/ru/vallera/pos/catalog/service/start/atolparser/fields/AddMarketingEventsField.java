/*
 * Describes a marketing event record: LONG event and action codes at 1 and 2, a STRING name and
 * cheque text at 3 and 4, an INTEGER action at 5 and twelve STRING parameters. PARAM_n sits at
 * index n + 5, so PARAM_1 is 6 and PARAM_12 is 17.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum AddMarketingEventsField implements AbstractField{
    CODE(1,FieldType.LONG),
    ACTION_CODE(2,FieldType.LONG),
    NAME(3,FieldType.STRING),
    CHEQUE_TEXT(4,FieldType.STRING),
    ACTION(5,FieldType.INTEGER),
    PARAM_1(6,FieldType.STRING),
    PARAM_2(7,FieldType.STRING),
    PARAM_3(8,FieldType.STRING),
    PARAM_4(9,FieldType.STRING),
    PARAM_5(10,FieldType.STRING),
    PARAM_6(11,FieldType.STRING),
    PARAM_7(12,FieldType.STRING),
    PARAM_8(13,FieldType.STRING),
    PARAM_9(14,FieldType.STRING),
    PARAM_10(15,FieldType.STRING),
    PARAM_11(16,FieldType.STRING),
    PARAM_12(17,FieldType.STRING);

    private final int index;
    private final FieldType type;

    AddMarketingEventsField(int index, FieldType type) {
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
