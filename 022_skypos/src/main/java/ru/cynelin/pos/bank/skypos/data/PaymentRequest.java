/*
 * Builds a Transaction request from sale data: the operation, the amount as text and a currency
 * descriptor. For refund data it also adds the original RRN and original amount.
 */
package ru.cynelin.pos.bank.skypos.data;

import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankAuthorizationException;

public class PaymentRequest extends Request {


    public PaymentRequest(Operation operation, SaleData data) {
        super(Method.Transaction);

        // The amount is checked before any params are set, so a request without an amount is never
        // partly filled.
        if (data.getAmount() == null)
            throw new BankAuthorizationException("Не передана сумма платежа");
        getParams().put("Operation", operation);
        getParams().put("Amount", data.getAmount().toString());
        getParams().put("Currency", new Currency());

        if (data instanceof RefundData) {
            RefundData refData = (RefundData) data;

            if (refData.getRefNumber() != null)
                getParams().put("Rrn", refData.getRefNumber());

            // Falls back to the current amount, so a refund without a known original sale amount
            // sends Amount original equal to Amount.
            getParams().put("Amount original",
                    refData.getOriginalSaleTransactionAmount() != null
                            ? refData.getOriginalSaleTransactionAmount().toString()
                            : refData.getAmount().toString());
        }
        
    }

}
