/*
 * Builds the BringMoney command from a Money document. The cashier and the sum become the JSON
 * body that Request writes.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CashierInfo;

/**
 * Cash in: the sum of the document, in kopecks.
 */
public class BringMoneyRequest extends Request<Response> {
    private final CashierInfo cashierInfo;
    private final long sum;

    public BringMoneyRequest(Money money) {
        super(Response.class, "BringMoney");
        // With no cashier the field stays null, and NON_NULL leaves cashierInfo out of the JSON.
        cashierInfo = money.getCashier() != null ? new CashierInfo(money.getCashier()) : null;
        sum = money.getValue();
    }
}
