package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * One line of text for the print buffer; forcePrint prints what the buffer holds.
 */
public class PrintTextRequest extends Request<Response> {
    private final String text;
    private final boolean forcePrint;

    public PrintTextRequest(String text, boolean forcePrint) {
        super(Response.class, "PrintText");
        this.text = text;
        this.forcePrint = forcePrint;
    }
}
