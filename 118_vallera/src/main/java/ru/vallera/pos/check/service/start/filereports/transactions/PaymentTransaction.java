/*
 * Builds one payment row per payment entry: the entry's key becomes the payment code, and its
 * value is written, signed, into both sum columns.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.util.Map;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.PaymentField;

public class PaymentTransaction extends BasePurchaseTransaction {
    public static final String CASH_PAYMENT_CODE  = "1";
    public static final String CASHLESS_PAYMENT_CODE = "2";

    public PaymentTransaction(PurchaseEntity purchase, Map.Entry<String, Long> payment) {
        super(purchase);

        // This default type is kept unless the three-argument constructor replaces it.
        setTransactionType(TransactionType.PAYMENT_WITHOUT_ENTERED_SUM);

        add(PaymentField.PAYMENT_CODE, payment.getKey());
        addSignSum(PaymentField.SUM_1, payment.getValue());
        addSignSum(PaymentField.SUM_2, payment.getValue());
    }

    /**
     * Runs the two-argument constructor first, then overwrites its default transaction type with
     * the given one.
     */
    public PaymentTransaction(TransactionType transactionType, PurchaseEntity purchase, Map.Entry<String, Long> payment) {
        this(purchase, payment);
        setTransactionType(transactionType);
    }
}
