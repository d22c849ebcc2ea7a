package ru.cynelin.loyalty.domain;

/**
 * How an external loyalty system applies to a purchase: spend bonus points, add (accrue) points, or
 * give a discount. Sent as its JSON field value.
 */
public enum DiscountType {
    SPEND_POINTS("spend_points"),
    ADD_POINTS("add_points"),
    DISCOUNT("discount");

    private final String jsonField;

    DiscountType(String jsonField) {
        this.jsonField = jsonField;
    }

    public String getJsonField() {
        return jsonField;
    }
}
