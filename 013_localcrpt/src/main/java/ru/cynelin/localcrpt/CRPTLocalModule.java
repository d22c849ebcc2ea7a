package ru.cynelin.localcrpt;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.localcrpt.CRPTLocalStatuses;

public interface CRPTLocalModule extends HardwareModule {

    /**
     * Brings the module to work with the given token (load, init) and returns the state reached.
     */
    CRPTLocalStatuses validateLocalCRPTModuleState(String token);

    /**
     * The given exception is thrown when the local module is not in use or not ready.
     */
    CISInfo checkCisInLocalCRPTDatabase(String exciseBarcode, CRPTProductGroup crptProductGroup, CRPTException exception);

    CRPTLocalModuleInfo getLocalCRPTModuleInfo();

    boolean checkAccessLocalCRPTModuleDatabase();

    boolean isLocalCRPTModuleDatabaseAvailable();

    boolean isLmSettingsChanged();

    void lmSettingsChanged(boolean changeLmSettingsSuccess);

    String getLogin();

    void setLogin(String login);

    String getPassword();

    void setPassword(String password);

    String getServerHost();

    void setServerHost(String value);

    int getEsmCRPTControllerPort();

    void setEsmCRPTControllerPort(String port);

    boolean checkEmptySettingsValue();
}
