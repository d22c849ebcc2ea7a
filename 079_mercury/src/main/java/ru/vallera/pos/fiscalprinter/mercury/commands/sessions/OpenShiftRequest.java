/*
 * Builds the OpenShift command with LongTimeRequest's one-minute wait. It carries the cashier
 * converted to CashierInfo and whether the shift-opening document should be printed.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.mercury.commands.LongTimeRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CashierInfo;

public class OpenShiftRequest extends LongTimeRequest<Response> {
    private final CashierInfo cashier;
    private final boolean printDoc;

    public OpenShiftRequest(Cashier cashier, boolean printDocument) {
        super(Response.class, "OpenShift");
        this.cashier = new CashierInfo(cashier);
        this.printDoc = printDocument;
    }
}
