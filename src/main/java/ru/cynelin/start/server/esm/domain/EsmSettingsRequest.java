package ru.cynelin.start.server.esm.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * ESM settings of the TS PIoT service of a KKT: offline mode, automatic registration and the
 * registration server.
 */
public class EsmSettingsRequest extends BaseRequest<String> {
    private final boolean offlineMode;
    private final boolean autoRegistration;
    private final String registrationServer;

    public EsmSettingsRequest(String kktSerial, boolean offlineMode, boolean autoRegistration, String registrationServer) {
        super(String.class, "tspiot/" + kktSerial + "/settings");
        this.offlineMode = offlineMode;
        this.autoRegistration = autoRegistration;
        this.registrationServer = registrationServer;
    }
}
