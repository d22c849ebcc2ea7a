package ru.cynelin.start.server.hub.domain.external_purchase;

/**
 * The total of an external purchase in kopecks, as the sender computed it.
 */
public class ExternalPurchaseTotal {
    private Long sum;

    public Long getSum() {
        return sum;
    }
}
