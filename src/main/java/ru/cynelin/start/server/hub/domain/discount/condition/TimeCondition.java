/*
 * A time-of-day window; getData joins both ends with a dash, e.g. 09:00 to 18:30 gives
 * "09:00-18:30".
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

import java.time.LocalTime;

public class TimeCondition extends Condition {
    private LocalTime from;
    private LocalTime to;

    public LocalTime getFrom() {
        return from;
    }

    public LocalTime getTo() {
        return to;
    }

    @Override
    public Object getData() {
        return from + "-" + to;
    }
}
