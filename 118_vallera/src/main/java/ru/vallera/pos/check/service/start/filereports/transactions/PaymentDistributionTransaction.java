package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.PaymentField;

/**
 * Copies the code, the type and both currency amounts from an already built payment record, so
 * both describe the same payment.
 */
public class PaymentDistributionTransaction extends BasePurchaseTransaction {
    public PaymentDistributionTransaction(PurchaseEntity entity, PaymentTransaction paymentTransaction) {
        super(entity);
        setTransactionType(TransactionType.PAYMENT_DISTRIBUTION);

        // Read the payment record only after its fields are filled. This copies whatever it holds
        // at this point.
        add(PaymentField.PAYMENT_CODE, paymentTransaction.get(PaymentField.PAYMENT_CODE));
        add(PaymentField.PAYMENT_TYPE, paymentTransaction.get(PaymentField.PAYMENT_TYPE));
        add(PaymentField.PAYMENT_IN_PAY_CURRENCY, paymentTransaction.get(PaymentField.PAYMENT_IN_PAY_CURRENCY));
        add(PaymentField.PAYMENT_IN_BASE_CURRENCY, paymentTransaction.get(PaymentField.PAYMENT_IN_BASE_CURRENCY));
    }
}
