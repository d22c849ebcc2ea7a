/*
 * A condition naming a set of items; getData returns the same list as getItems.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

import java.util.List;

public class SetCondition extends Condition {
    private List<SetItem> items;

    public List<SetItem> getItems() {
        return items;
    }

    @Override
    public Object getData() {
        return items;
    }
}
