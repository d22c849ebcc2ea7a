/*
 * Asks the user to confirm and then sends an EGAIS request for the excise-stamp rests of the given
 * act. The bridge arrives asynchronously through init, so init has to have run and the bean must
 * be available before a confirmed request can reach it. The scenario completes with true after a
 * successful request. It ends with no result on cancel, or once an error alert is closed.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsRequestExcisesScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class RestsRequestExcisesScenarioImpl implements RestsRequestExcisesScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsRequestExcisesScenarioImpl.class);
    
    @UI
    private DialogManager dialogs;

    private EgaisBridge egais;

    @Override
    public void init() {
        // The callback fills the egais field only when the bundle manager makes the bean
        // available, not necessarily during init.
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, b -> egais = b);
    }

    @Override
    public void executeSynced(EgaisRestsAct act) {
        // The three icon characters are format arguments for the description text. Cancel ends the
        // scenario with no result.
        dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Egais.Rests.RequestExcisesRests.Title"),
                V.L("Egais.Rests.RequestExcisesRests.Description", ExtendedIconType.SWAP_VERTICAL_CIRCLE_OUTLINE.getChar(), ExtendedIconType.CHECKBOX_MARKED_CIRCLE_OUTLINE.getChar(), ExtendedIconType.REFRESH.getChar()), this::completeScenarioVoidResult,
                () -> {
                    try {
                        // The spinner stays up while the bridge call runs; completing with true
                        // follows only if the call returns without throwing.
                        dialogs.showSpinner(V.L("Acceptance.SendingRequest"));
                        egais.requestExcisesRests(act);
                        completeScenario(true);
                    } catch (EgaisConnectionException e) {
                        dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.SendingRequest.Error"), V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
                    } catch (Exception e) {
                        log.error("", e);
                        dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.SendingRequest.Error"), e.getMessage(), this::completeScenarioVoidResult));
                    }
                }));
    }
}
