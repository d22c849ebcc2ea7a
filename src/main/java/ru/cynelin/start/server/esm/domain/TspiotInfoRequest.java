package ru.cynelin.start.server.esm.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Information of the running TS PIoT service (the KKT it serves), asked of the ESM API.
 */
public class TspiotInfoRequest extends BaseRequest<TspiotInfoResponse> {
    public TspiotInfoRequest() {
        super(TspiotInfoResponse.class, "api/v1/tspiot/info");
    }
}
