/*
 * Base of automatic discount conditions read by Jackson: the existing "type" property picks the
 * subclass and, because it is visible, is also set into the type field.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A condition of an automatic cabinet discount; the JSON "type" picks the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
        // Each name here must match a ConditionType constant, and a JSON type that is not listed
        // fails deserialisation.
        @JsonSubTypes.Type(value = CardsCondition.class, name = "CARDS_RANGE"),
        @JsonSubTypes.Type(value = TimeCondition.class, name = "TIME_RANGE"),
        @JsonSubTypes.Type(value = WeekdaysCondition.class, name = "WEEKDAYS"),
        @JsonSubTypes.Type(value = PurchaseCondition.class, name = "PURCHASE_SUM"),
        @JsonSubTypes.Type(value = CustomerCondition.class, name = "CUSTOMER"),
        @JsonSubTypes.Type(value = SetCondition.class, name = "SET")})
public abstract class Condition {
    // Filled from the same JSON property that chose the subclass, so it agrees with the concrete
    // class.
    private ConditionType type;

    public ConditionType getType() {
        return type;
    }

    /**
     * The condition's own data, for messages.
     */
    public abstract Object getData();
}
