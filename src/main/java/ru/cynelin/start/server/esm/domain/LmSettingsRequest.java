package ru.cynelin.start.server.esm.domain;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * Hands the local CRPT module's address and credentials (from the cash settings) to the TS PIoT
 * service of a KKT.
 */
public class LmSettingsRequest extends BaseRequest<String> {
    private final String host;
    private final int port;
    private final String login;
    private final String password;

    public LmSettingsRequest(String kktSerial) {
        super(String.class, "tspiot/" + kktSerial + "/lm");
        CRPTLocalModuleSettings lm = SettingsManager.getSettings(CRPTLocalModuleSettings.class);
        this.host = lm.getServerHost();
        this.port = lm.getLocalCRPTModulePort();
        this.login = lm.getLogin();
        this.password = lm.getPassword();
    }
}
