/*
 * The condition kinds; each name is also a Jackson subtype name in Condition.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

public enum ConditionType {
    CARDS_RANGE, TIME_RANGE, WEEKDAYS, PURCHASE_SUM, CUSTOMER, SET
}
