package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;

/**
 * Model, serial and firmware of the device. The answer is cached.
 */
public class GetCommonInfoRequest extends Request<GetCommonInfoResponse> {

    public GetCommonInfoRequest() {
        super(GetCommonInfoResponse.class, "GetCommonInfo");
    }

    @Override
    public boolean isCached() {
        return true;
    }
}
