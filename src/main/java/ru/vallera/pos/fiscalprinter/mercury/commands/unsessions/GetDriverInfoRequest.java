/*
 * Asks for the driver service versions and reads the answer as a GetDriverInfoResponse.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.unsessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;

/**
 * Versions of the driver service; needs no session.
 */
public class GetDriverInfoRequest extends Request<GetDriverInfoResponse> {

    public GetDriverInfoRequest() {
        super(GetDriverInfoResponse.class, "GetDriverInfo");
    }

    /**
     * Overrides the default true, so this request is marked as needing no session.
     */
    @Override
    public boolean isSessional() {
        return false;
    }
}
