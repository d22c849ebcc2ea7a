package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * Opens the cash drawer attached to the device.
 */
public class OpenBoxRequest extends Request<Response> {

    public OpenBoxRequest() {
        super(Response.class, "OpenBox");
    }
}
