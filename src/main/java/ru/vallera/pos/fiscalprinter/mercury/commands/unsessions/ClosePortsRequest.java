package ru.vallera.pos.fiscalprinter.mercury.commands.unsessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * Closes the ports (and sessions) the driver service holds; needs no session.
 */
public class ClosePortsRequest extends Request<Response> {

    public ClosePortsRequest() {
        super(Response.class, "ClosePorts");
    }

    @Override
    public boolean isSessional() {
        return false;
    }
}
