package ru.cynelin.start.server.esm.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Registers the TS PIoT service of a KKT: the service id, the KKT and FN serials and the INN.
 */
public class TspiotRegisterRequest extends BaseRequest<String> {
    private final String tspiotId;
    private final String kktSerial;
    private final String fnSerial;
    private final String kktInn;

    public TspiotRegisterRequest(String tspiotId, String kktSerial, String fnSerial, String kktInn) {
        super(String.class, "tspiot/" + tspiotId + "/register");
        this.tspiotId = tspiotId;
        this.kktSerial = kktSerial;
        this.fnSerial = fnSerial;
        this.kktInn = kktInn;
    }
}
