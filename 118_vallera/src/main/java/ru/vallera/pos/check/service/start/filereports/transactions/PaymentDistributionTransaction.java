/*
 * Builds a payment-distribution report record for a purchase by copying four fields from an
 * already built payment transaction, with the base class given the purchase entity.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.PaymentField;

public class PaymentDistributionTransaction extends BasePurchaseTransaction {
    public PaymentDistributionTransaction(PurchaseEntity entity, PaymentTransaction paymentTransaction) {
        super(entity);
        setTransactionType(TransactionType.PAYMENT_DISTRIBUTION);

        // Only these four fields are copied from the payment transaction; no other field of it is
        // carried over here.
        add(PaymentField.PAYMENT_CODE, paymentTransaction.get(PaymentField.PAYMENT_CODE));
        add(PaymentField.PAYMENT_TYPE, paymentTransaction.get(PaymentField.PAYMENT_TYPE));
        add(PaymentField.SUM_1, paymentTransaction.get(PaymentField.SUM_1));
        add(PaymentField.SUM_2, paymentTransaction.get(PaymentField.SUM_2));
    }
}
