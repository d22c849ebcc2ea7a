package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;

/**
 * State of the device: shift, open check, FN, paper. The answer is cached.
 */
public class GetStatusRequest extends Request<GetStatusResponse> {

    public GetStatusRequest() {
        super(GetStatusResponse.class, "GetStatus");
    }

    @Override
    public boolean isCached() {
        return true;
    }
}
