/*
 * Describes a marketing action record of twelve fields at indices 1 to 12: a LONG code, DATE and
 * TIME begin/end pairs, a STRING name and cheque text, BOOLEAN flags, and an INTEGER priority and
 * type.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum AddMarketingActionsField implements AbstractField{
    CODE(1, FieldType.LONG),
    DATE_BEGIN(2, FieldType.DATE),
    DATE_END(3, FieldType.DATE),
    TIME_BEGIN(4, FieldType.TIME),
    TIME_END(5, FieldType.TIME),
    NAME(6, FieldType.STRING),
    CHEQUE_TEXT(7, FieldType.STRING),
    ACTIVE(8, FieldType.BOOLEAN, true),
    PRIORITY(9, FieldType.INTEGER),
    ALWAYS(10, FieldType.BOOLEAN),
    FULL_DAY(11, FieldType.BOOLEAN),
    TYPE(12, FieldType.INTEGER);

    private final int index;
    private final FieldType type;
    /**
     * Stays null unless the three-argument constructor sets it; only ACTIVE uses that constructor,
     * with true.
     */
    private Object defaultValue;

    AddMarketingActionsField(int index, FieldType type) {
        this.index = index;
        this.type = type;
    }

    AddMarketingActionsField(int index, FieldType type, Object defaultValue) {
        this.index = index;
        this.type = type;
        this.defaultValue = defaultValue;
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

    /**
     * Overrides the interface default, so ACTIVE reports true and every other constant reports
     * null.
     */
    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
