/*
 * Holds one total per payment type: the type and the end payment amounts that PurchaseData summed
 * for it, such as CASH with 800.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.documents.PaymentType;

public class PurchasePaymentData implements BaseRequestData {

    private static final long serialVersionUID = -1294544014061824042L;

    private PaymentType type;
    private long sum;

    public PurchasePaymentData(PaymentType type, long sum) {
        this.type = type;
        this.sum = sum;
    }
}
