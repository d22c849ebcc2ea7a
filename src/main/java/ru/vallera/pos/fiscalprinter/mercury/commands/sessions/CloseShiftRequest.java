/*
 * Sends CloseShift as a LongTimeRequest with the cashier and the print flag, and reads the answer
 * as a plain Response.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.mercury.commands.LongTimeRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CashierInfo;

/**
 * Closes the shift (Z report); printDoc controls whether the device prints the report.
 */
public class CloseShiftRequest extends LongTimeRequest<Response> {
    /**
     * Written under the JSON key cashier, while the money requests write their cashier under
     * cashierInfo.
     */
    private final CashierInfo cashier;
    private final boolean printDoc;

    public CloseShiftRequest(Cashier cashier, boolean printDocument) {
        super(Response.class, "CloseShift");
        this.cashier = new CashierInfo(cashier);
        this.printDoc = printDocument;
    }
}
