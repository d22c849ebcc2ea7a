/*
 * Confirmation comes first: cancelling ends the scenario with a void result, and accepting runs
 * moveToArchive on the same act. The EGAIS bridge arrives through the callback registered in init,
 * and every store call goes through that field.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActMoveToArchiveScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Asks for confirmation, then moves a rests act that got no answer in time to the archive: the act
 * is marked as forced into the archive and stored again. Completes with true.
 */
public class RestsActMoveToArchiveScenarioImpl implements RestsActMoveToArchiveScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsActMoveToArchiveScenarioImpl.class);

    @UI
    private DialogManager dialogs;

    /**
     * Holds null until the bundle manager hands the bridge bean to the callback registered in
     * init.
     */
    private EgaisBridge egais;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, b -> egais = b);
    }

    @Override
    public void executeSynced(EgaisRestsAct act) {
        dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Acceptance.MoveToArchive"), V.L("Egais.Rests.MoveToArchive.Description", act.getTitle(true)),
                this::completeScenarioVoidResult, () -> moveToArchive(act)));
    }

    private void moveToArchive(EgaisRestsAct act) {
        try {
            // The flag is set before storing so the stored act carries it. If storing throws, the
            // catch clears the flag, so the act object in memory is left as it was before the
            // attempt.
            act.setForceInArchive(true);
            egais.updateRestAct(act);
            completeScenario(true);
        } catch (Exception e) {
            log.error("", e);
            act.setForceInArchive(false);
            dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), e.getMessage(), this::completeScenarioVoidResult));
        }
    }
}
