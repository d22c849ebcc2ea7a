/*
 * Sends the ResetCheck command, whose body has only the command and the session key, and reads the
 * answer as a plain Response.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * Cancels the open check.
 */
public class CancelCheckRequest extends Request<Response> {

    public CancelCheckRequest() {
        super(Response.class, "ResetCheck");
    }
}
