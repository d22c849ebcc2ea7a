/*
 * Prints the EGAIS slip from an EgaisDocument, copying its link and sign into the request body.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * The EGAIS slip: the receipt's EGAIS link and sign.
 */
public class PrintEgaisSlipRequest extends Request<Response> {
    private final String url;
    private final String sign;

    public PrintEgaisSlipRequest(EgaisDocument document) {
        super(Response.class, "PrintEgaisSlip");
        // Both values are copied when the request is built, so later changes to the document are
        // not sent.
        url = document.getUrl();
        sign = document.getSign();
    }
}
