/*
 * The shared act editor is reused with the warehouse position form and warehouse rests, the rest
 * column shown and the CHANGE_QUANTITY style. A position counts as wrong when the base check
 * fails, its form-2 id is blank or its mark list is empty. Sending asks for confirmation, saves
 * the act and hands it to the bridge's fix-barcodes send. On success the scenario completes with
 * COMPLETE; on failure an alert is shown and the editor stays open.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.register3;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.register3.RestActFixBarCodesEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffActPositionEditScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActEditScenarioImpl;

/**
 * Editor of the acts that fix (or unfix) excise marks against form-2 ids of the warehouse
 * (register 3); every position needs its form-2 id and its marks. Sent through EGAIS.
 */
public class RestActFixBarCodesEditScenarioImpl extends RestsActEditScenarioImpl implements RestActFixBarCodesEditScenario {

    private static final Logger log = LoggerFactory.getLogger(RestActFixBarCodesEditScenarioImpl.class);

    @UI
    private AcceptancePlaceManager egaisManager;
    @UI
    private DialogManager dialogs;

    /** The warehouse position form: form-2 id, search in rests and marks. */
    @Use
    private RestsWriteOffActPositionEditScenario positionEditScenario;

    @Override
    protected boolean isShowRest() {
        return true;
    }

    @Override
    protected EnumSet<WaybillState> getStyles() {
        return EnumSet.of(WaybillState.CHANGE_QUANTITY);
    }

    @Override
    protected boolean isWrongPosition(EgaisRestsActPosition pos) {
        // Tested in order: base rule, then form-2 id, then marks. A null mark list would throw at
        // the last test.
        return super.isWrongPosition(pos) || StringUtils.isBlank(pos.getInformF2RegId()) || pos.getExciseBarcodes().isEmpty();
    }

    @Override
    protected void onSend() {
        // Cancelling only closes the confirmation; the same localized text is reused as the
        // spinner caption in send.
        dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Egais.Rests.SendAct"), dialogs::closeDialog, this::send));
    }

    private void send() {
        try {
            dialogs.showSpinner(V.L("Egais.Rests.SendAct"));
            // Saved before sending, so the user's edits are stored even when the send then fails.
            saveAct();
            egais.sendFixBarcodesAct(act);
            completeScenario(EgaisScenarioResult.COMPLETE);
        } catch (EgaisConnectionException e) {
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), dialogs::closeDialog));
        } catch (EgaisException e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), dialogs::closeDialog));
        } catch (Exception e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Egais.Rests.SendAct.Error"), dialogs::closeDialog));
        }
    }

    @Override
    protected DialogManager getDialogs() {
        return dialogs;
    }

    @Override
    protected AcceptancePlaceManager getEgaisManager() {
        return egaisManager;
    }

    @Override
    protected RestsActPositionEditScenario getPositionEdit() {
        return positionEditScenario;
    }

    @Override
    public RestsType getRestsType() {
        // Fixed to the warehouse whatever the act type is.
        return RestsType.WAREHOUSE;
    }
}
