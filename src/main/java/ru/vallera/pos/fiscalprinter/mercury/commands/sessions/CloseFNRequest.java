/*
 * Sends CloseFN as a LongTimeRequest with the cashier's data, and reads the answer as a
 * RegistrationResponse holding the closing document's number and sign.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.mercury.commands.LongTimeRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.CashierInfo;

/**
 * Closes the FN archive.
 */
public class CloseFNRequest extends LongTimeRequest<RegistrationResponse> {
    private final CashierInfo cashierInfo;

    public CloseFNRequest(Cashier cashier) {
        super(RegistrationResponse.class, "CloseFN");
        this.cashierInfo = new CashierInfo(cashier);
    }
}
