/*
 * Describes the fields of an automatic discount condition record. Most of them are begin/end pairs
 * for dates, times, weekdays, quantities, sums, prices, card number prefixes and card number
 * lengths. The indices are not contiguous: 9, 12, 15, 18, 21, 24, 27, 30, 33, 37, 40, 44 and 45
 * have no constant, and the last field, RATE_CODE, sits at 46.
 */
package ru.vallera.pos.catalog.service.start.atolparser.fields;

public enum AutoDiscCondsDataField implements AbstractField {
    SCHEME_CODE(1, FieldType.LONG),
    CODE(2, FieldType.LONG),
    NAME(3, FieldType.STRING),
    PRINTED_NAME(4, FieldType.STRING),
    DISCOUNT_TYPE(5, FieldType.DISCOUNT_TYPE),
    DISCOUNT_VALUE(6, FieldType.MONEY),
    DATE_BEGIN(7, FieldType.DATE),
    DATE_END(8, FieldType.DATE),
    TIME_BEGIN(10, FieldType.TIME),
    TIME_END(11, FieldType.TIME),
    WEEKDAY_BEGIN(13, FieldType.WEEKDAY),
    WEEKDAY_END(14, FieldType.WEEKDAY),
    POSITION_QUANTITY_BEGIN(16, FieldType.QUANTITY),
    POSITION_QUANTITY_END(17, FieldType.QUANTITY),
    POSITION_SUM_BEGIN(19, FieldType.MONEY),
    POSITION_SUM_END(20, FieldType.MONEY),
    CHECK_SUM_BEGIN(22, FieldType.MONEY),
    CHECK_SUM_END(23, FieldType.MONEY),
    CARD_NUMBER_PREFIX_BEGIN(25, FieldType.STRING),
    CARD_NUMBER_PREFIX_END(26, FieldType.STRING),
    POSITION_PRICE_BEGIN(28, FieldType.MONEY),
    POSITION_PRICE_END(29, FieldType.MONEY),
    CHECK_QUANTITY_BEGIN(31, FieldType.QUANTITY),
    CHECK_QUANTITY_END(32, FieldType.QUANTITY),
    GOODS_OR_GROUP_CODE(34, FieldType.STRING),
    GOODS_QUANTITY_BEGIN(35, FieldType.QUANTITY),
    GOODS_QUANTITY_END(36, FieldType.QUANTITY),
    GOODS_SUM_BEGIN(38, FieldType.MONEY),
    GOODS_SUM_END(39, FieldType.MONEY),
    CARD_STATUS(41, FieldType.INTEGER),
    CARD_NUMBER_LENGTH_BEGIN(42, FieldType.INTEGER),
    CARD_NUMBER_LENGTH_END(43, FieldType.INTEGER),
    RATE_CODE(46, FieldType.LONG);

    private final int index;
    private final FieldType type;

    AutoDiscCondsDataField(int index, FieldType type) {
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
     * Returns this enum's own array type, so a caller holding AutoDiscCondsDataField gets typed
     * constants without a cast.
     */
    @Override
    public AutoDiscCondsDataField[] getValues() {
        return values();
    }


}
