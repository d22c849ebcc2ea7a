package ru.cynelin.start.server.esm.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Starts the TS PIoT service of the KKT with the factory number.
 */
public class TspiotStartRequest extends BaseRequest<TspiotStateResponse> {
    private final String kktSerial;

    public TspiotStartRequest(String kktSerial) {
        super(TspiotStateResponse.class, "tspiot/" + kktSerial + "/start");
        this.kktSerial = kktSerial;
    }
}
