package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.LongTimeRequest;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * Prints the X report (the shift stays open).
 */
public class PrintReportRequest extends LongTimeRequest<Response> {

    public PrintReportRequest() {
        super(Response.class, "PrintReport");
    }
}
