package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActDeleteScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Asks for confirmation, then deletes the rests act through EGAIS (its documents in the UTM and its
 * stored copy). Completes with true once deleted.
 */
public class RestsActDeleteScenarioImpl implements RestsActDeleteScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsActDeleteScenarioImpl.class);

    @UI
    private DialogManager dialogs;

    private EgaisBridge egais;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, b -> egais = b);
    }

    @Override
    public void executeSynced(EgaisRestsAct act) {
        dialogs.showDialog(DialogsEgais.positionDeleteConfirmation(act.getDeleteActionText(), act.getTitle(true),
                this::completeScenarioVoidResult, () -> delete(act)));
    }

    private void delete(EgaisRestsAct act) {
        try {
            dialogs.showSpinner(V.L("Common.WaitPlease"));
            egais.deleteRestAct(act);
            completeScenario(true);
        } catch (EgaisConnectionException e) {
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
        } catch (Exception e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
        }
    }
}
