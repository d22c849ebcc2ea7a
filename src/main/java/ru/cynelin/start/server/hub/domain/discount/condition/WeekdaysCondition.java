/*
 * Holds the days the discount applies on; getData returns the list itself, e.g. [6, 7] for a
 * weekend.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

import java.util.List;

/**
 * Days of the week, 1 (Monday) to 7.
 */
public class WeekdaysCondition extends Condition {
    private List<Integer> days;

    public List<Integer> getDays() {
        return days;
    }

    @Override
    public Object getData() {
        return days;
    }
}
