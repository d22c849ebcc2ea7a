package ru.cynelin.start.server.hub.domain.external_purchase;

import ru.cynelin.start.server.hub.domain.documents.PaymentType;

/**
 * A payment of an external purchase: its kind and sum in kopecks.
 */
public class ExternalPurchasePayment {
    private PaymentType type;
    private long sum;

    public PaymentType getType() {
        return type;
    }

    public long getSum() {
        return sum;
    }
}
