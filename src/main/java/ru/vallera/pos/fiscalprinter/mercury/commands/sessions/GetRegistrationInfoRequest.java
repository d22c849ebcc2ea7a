package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;

/**
 * Registration data of the device. The answer is cached.
 */
public class GetRegistrationInfoRequest extends Request<GetRegistrationInfoResponse> {

    public GetRegistrationInfoRequest() {
        super(GetRegistrationInfoResponse.class, "GetRegistrationInfo");
    }

    @Override
    public boolean isCached() {
        return true;
    }
}
