package ru.cynelin.start.server.esm.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Creates the TS PIoT service for the KKT with the factory number.
 */
public class TspiotCreateRequest extends BaseRequest<TspiotStateResponse> {
    private final String kktSerial;

    public TspiotCreateRequest(String kktSerial) {
        super(TspiotStateResponse.class, "tspiot");
        this.kktSerial = kktSerial;
    }
}
