/*
 * Keeps a locked flag that mirrors the tech process operation lock. When the tech process becomes
 * available and a check is already open, init locks the operation at once with no spinner. A lock
 * request while already locked only completes the scenario. An unlock clears the flag, releases
 * the tech process lock and completes. Any other lock request tries to lock, shows a waiting
 * spinner if locking takes long, and completes whether or not the lock succeeded.
 */
package ru.vallera.viki.touch.scenarios.purchase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Блокирует (true) или освобождает (false) текущую операцию.
 */
public class CheckOperationAvailableScenarioImpl implements CheckOperationAvailableScenario
{

    private static final Logger log = LoggerFactory.getLogger(CheckOperationAvailableScenarioImpl.class);
    private TechProcessInterface techProcess;
    /**
     * An atomic flag, because it is written both from the init availability callback and from
     * executeSynced.
     */
    private final AtomicBoolean locked = new AtomicBoolean();

    @UI
    private DialogManager dialogManager;

    @Override
    public void init()
    {
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class,
                                               it -> {
                                                   techProcess = it;
                                                   if (techProcess.getCheckService().getCheck() != null) {
                                                       tryToLock(null);
                                                   }
                                               });
    }

    @Override
    public void executeSynced(Boolean lock)
    {
        if (lock && locked.get()) {
            completeScenario();
            return;
        }
        if (!lock) {
            locked.set(false);
            techProcess.unlockOperation();
            completeScenario();
            return;
        }
        // The spinner is passed as the long-wait callback, so it appears only if lockOperation
        // reports a long wait.
        tryToLock(() -> dialogManager.showSpinner(V.L("ExternalPurchase.Wait.Spinner")));
        completeScenario();
    }

    private void tryToLock(Runnable onLongWait)
    {
        try {
            techProcess.lockOperation(onLongWait);
            // The flag copies what the tech process reports instead of assuming success. If
            // lockOperation throws, the exception is logged and the flag keeps its previous value.
            locked.set(techProcess.isOperationLocked());
        } catch (Exception e) {
            log.warn("Can't lockOperation. Error message is '{}'", e.getMessage());
        }
    }

}
