/*
 * A card range condition; getData returns the same range list that getRange returns, not a copy.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

import java.util.List;

public class CardsCondition extends Condition {
    private List<CardRange> range;

    public List<CardRange> getRange() {
        return range;
    }

    @Override
    public Object getData() {
        return range;
    }
}
