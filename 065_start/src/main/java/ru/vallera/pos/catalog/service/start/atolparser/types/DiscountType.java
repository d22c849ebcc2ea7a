/*
 * Maps numeric discount-type codes read from text onto enum constants. Absent or non-numeric input
 * becomes NOT_DEFINED, and unknown numbers become NOT_SUPPORTED.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import org.apache.commons.lang3.StringUtils;

public enum DiscountType {

    DISCOUNT_PERCENT(0),
    DISCOUNT_SUM(1),
    NOT_SUPPORTED(-1),
    NOT_DEFINED(-2);

    private final int typeIndex;

    DiscountType(int typeIndex){
        this.typeIndex = typeIndex;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    /**
     * A null index gives NOT_DEFINED. The loop compares by value, so -1 and -2 also match their
     * own constants, and any other unmatched number, such as 5, gives NOT_SUPPORTED.
     */
    public static DiscountType getTypeByIndex(Integer index){
        if(index == null){
            return NOT_DEFINED;
        }
        for(DiscountType autoDiscType: DiscountType.values()) {
            if (autoDiscType.getTypeIndex() == index) {
                return autoDiscType;
            }
        }
        return NOT_SUPPORTED;
    }

    /**
     * isNumeric accepts digits only, so null, empty or signed text such as "-1" gives NOT_DEFINED.
     * A digit string beyond int range makes parseInt throw NumberFormatException.
     */
    public static DiscountType parseDiscountType (String value){
        if (StringUtils.isNumeric(value)) {
            return getTypeByIndex(Integer.parseInt(value));
        } else {
            return NOT_DEFINED;
        }
    }

}
