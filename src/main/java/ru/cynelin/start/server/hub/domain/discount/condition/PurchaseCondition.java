/*
 * Both bounds are boxed and may be missing; getData joins them, e.g. min 100 with no max gives
 * "100-null".
 */
package ru.cynelin.start.server.hub.domain.discount.condition;

/**
 * Purchase sum bounds in kopecks.
 */
public class PurchaseCondition extends Condition {
    private Long min;
    private Long max;

    public Long getMin() {
        return min;
    }

    public Long getMax() {
        return max;
    }

    @Override
    public Object getData() {
        return min + "-" + max;
    }
}
