/*
 * Builds the CloseCheck command with a one-minute wait. It carries the receipt's payment sums,
 * split by kind into a Payments object, plus the customer address for sending an ordinary check.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import java.math.BigDecimal;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.mercury.commands.LongTimeRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.Payments;

public class CloseCheckRequest extends LongTimeRequest<CloseCheckResponse> {
    private String sendCheckTo;
    private Payments payment;

    private CloseCheckRequest() {
        super(CloseCheckResponse.class, "CloseCheck");
    }

    /**
     * A correction close leaves sendCheckTo null, so no customer address is sent.
     */
    public CloseCheckRequest(Correction correction) {
        this();
        payment = new Payments();
        // Each correction sum is multiplied by 100 through BigDecimal, and longValue drops any
        // fractional part left over. For example, a sum of 150 becomes 15000. The Check
        // constructor copies its sums unscaled.
        payment.setCash(BigDecimal.valueOf(correction.getCashSum()).multiply(BigDecimal.valueOf(100)).longValue());
        payment.setEcash(BigDecimal.valueOf(correction.getCashlessSum()).multiply(BigDecimal.valueOf(100)).longValue());
        payment.setPrepayment(BigDecimal.valueOf(correction.getPrepaidSum()).multiply(BigDecimal.valueOf(100)).longValue());
        payment.setCredit(BigDecimal.valueOf(correction.getPostpaidSum()).multiply(BigDecimal.valueOf(100)).longValue());
        payment.setConsideration(BigDecimal.valueOf(correction.getBarterSum()).multiply(BigDecimal.valueOf(100)).longValue());
    }

    public CloseCheckRequest(Check check) {
        this();
        sendCheckTo = check.getCustomerAddress();
        payment = new Payments();
        // Payment indexes map as follows: 0 to cash, 1 to ecash, 13 to prepayment, 14 to credit
        // and 15 to consideration. Payments with any other index are skipped, so their sums never
        // reach Payments.
        check.getPayments().forEach(p -> {
            switch(p.getIndexPayment()) {
                case 0:
                    payment.setCash(p.getSum());
                    break;
                case 1:
                    payment.setEcash(p.getSum());
                    break;
                case 13:
                    payment.setPrepayment(p.getSum());
                    break;
                case 14:
                    payment.setCredit(p.getSum());
                    break;
                case 15:
                    payment.setConsideration(p.getSum());
                    break;
                default:
                    break;
            }
        });
    }

}
