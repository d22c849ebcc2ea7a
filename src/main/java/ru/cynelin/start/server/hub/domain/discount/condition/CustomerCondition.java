/*
 * A condition on whether the customer is loyal; getData returns that flag boxed as a Boolean.
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

public class CustomerCondition extends Condition {
    private boolean loyal;

    public boolean getLoyal() {
        return loyal;
    }

    @Override
    public Object getData() {
        return loyal;
    }
}
