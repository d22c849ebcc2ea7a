/*
 * Cancelling the confirmation ends the scenario with a void result. Accepting runs rollback, which
 * shows a spinner while the bridge rolls the act back. Each failure ends in an alert whose closing
 * also ends the scenario with a void result. A connection failure gets a fixed localized text, and
 * any other failure is logged and shows its own message.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActRollbackScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Asks for confirmation, then returns a failed or stuck rests act to the unprocessed ones through
 * EGAIS (tickets dropped, rests reloaded), so it can be edited and sent again. Completes with true.
 */
public class RestsActRollbackScenarioImpl implements RestsActRollbackScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsActRollbackScenarioImpl.class);

    @UI
    private DialogManager dialogs;

    /**
     * Holds null until the bundle manager hands the bridge bean to the callback set in init.
     */
    private EgaisBridge egais;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, b -> egais = b);
    }

    @Override
    public void executeSynced(EgaisRestsAct act) {
        dialogs.showDialog(DialogsEgais.acceptanceRollback(V.L("Acceptance.Rollback"), V.L("Egais.Rests.Rollback.Description", act.getTitle(true)),
                this::completeScenarioVoidResult, () -> rollback(act)));
    }

    private void rollback(EgaisRestsAct act) {
        try {
            dialogs.showSpinner(V.L("Common.WaitPlease"));
            egais.rollbackRestAct(act);
            completeScenario(true);
        } catch (EgaisConnectionException e) {
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
        } catch (Exception e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
        }
    }
}
