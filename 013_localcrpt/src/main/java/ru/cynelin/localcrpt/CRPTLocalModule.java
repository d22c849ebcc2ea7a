package ru.cynelin.localcrpt;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.localcrpt.exception.ConfiguredLocalCRPTDatabaseException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.localcrpt.CRPTLocalStatuses;

public interface CRPTLocalModule extends HardwareModule {

    /**
     * Blocks while the module loads. The interrupter is tested about once a second, and returning
     * true cancels the wait.
     */
    void validateLocalCRPTModuleState(String shortToken, @NotNull Predicate<CRPTLocalModule> interrupter) throws ConfiguredLocalCRPTDatabaseException;

    /**
     * The given exception is thrown when the local module is not in use.
     */
    CISInfo checkCisInLocalCRPTDatabase(String exciseBarcode, CRPTException exception);

    CRPTLocalModuleInfo getLocalCRPTModuleInfo();

    boolean checkAccessLocalCRPTModuleDatabase();
}
