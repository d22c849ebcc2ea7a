/*
 * Edits an act that puts goods on the balance. It picks the position editor from the act type,
 * adds a reason dropdown and a write-off act registration number to the header, controls the send
 * button, flags incomplete positions and sends the act after confirmation. The header inputs'
 * change handlers write into the shared act and call refreshSendEnabled, which keeps send disabled
 * under the ПЕРЕСОРТИЦА reason until a write-off number is stored. onSend asks for confirmation,
 * and send saves the act before passing it to the send call that matches its type.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.charge_on;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.TypeChargeOn;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.charge_on.RestsChargeOnActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.charge_on.RestsChargeOnEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.charge_on.RestsChargeOnShopActPositionEditScenario;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActEditScenarioImpl;

/**
 * Редактирование акта постановки на баланс
 */
public class RestsChargeOnEditScenarioImpl extends RestsActEditScenarioImpl implements RestsChargeOnEditScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsChargeOnEditScenarioImpl.class);

    /** Регистрационный номер акта списания */
    private CardInput writeOffLink;

    @UI
    private AcceptancePlaceManager egaisManager;

    @UI
    private DialogManager dialogs;

    @Use
    private RestsChargeOnShopActPositionEditScenario chargeOnShopEditPositionScenario;

    @Use
    private RestsChargeOnActPositionEditScenario chargeOnEditPositionScenario;

    @Override
    protected RestsActPositionEditScenario getPositionEdit() {
        // Saleroom acts use the shop editor, which hides excise barcodes and rejects new-format
        // stamps. Every other act type, including warehouse, uses the general editor.
        return act.getActType() == EgaisActType.CHARGE_ON_SALEROOM ? chargeOnShopEditPositionScenario : chargeOnEditPositionScenario;
    }

    @Override
    public void onExciseBarcode(String exciseBarcode) {
        // в акте постановки на баланс в розничном зале
        // не должно быть записей с новыми акцизными марками
        if (act.getActType() == EgaisActType.CHARGE_ON_SALEROOM && EgaisUtils.isNewExcise(exciseBarcode)) {
            // A new-format stamp scanned into a saleroom act only raises an error dialog and is
            // not passed on to the base handling.
            getDialogs().showDialog((Entity) DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), V.L("Egais.Rests.ChargeOnExciseForbidden"), () -> {getDialogs().closeDialog();}));
        } else {
            super.onExciseBarcode(exciseBarcode);
        }
    }

    @Override
    protected List<CardItem<?>> getHeaderEditors() {
        // причина постановки на баланс
        List<CardItem<?>> result = super.getHeaderEditors();
        // группа причина и номер акта списания
        CardGroup group = new CardGroup(CardGroup.Type.FLOW);
        // There is one option for each TypeChargeOn value, with the value string used both as the
        // key and as the label.
        reason = new CardDropdown<String>(V.L("Egais.Rests.Act.Reason"),
                Arrays.stream(TypeChargeOn.values()).map(t -> new CardDropdownOption<>(t.value(), t.value())).collect(Collectors.toList()))
                        .required(V.L("Egais.Rests.Act.Error.Reason"))
                        .init(act.getReason())
                        .setOnChangeValue(value -> {
                            // Choosing ПЕРЕСОРТИЦА resets the act's write-off number to null, so
                            // send stays disabled until a number is entered. Any other reason
                            // hides the input but keeps whatever number the act already holds.
                            act.setReason(value);
                            // если выбрана пересортица, то следует задать номер акта списания
                            writeOffLink.setVisible(TypeChargeOn.fromValue(value) == TypeChargeOn.ПЕРЕСОРТИЦА);
                            if (TypeChargeOn.fromValue(value) == TypeChargeOn.ПЕРЕСОРТИЦА) {
                                act.setWriteOffRegId(null);
                            }
                            refreshSendEnabled();
                        });
        // Validation runs at once against the initial reason, before any user change.
        reason.validate();
        writeOffLink = new CardInput(V.L("Egais.Rests.Act.WriteOffRegId"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG))
            .init(act.getWriteOffRegId())
            .required()
            .setVisible(act.getReason() != null && TypeChargeOn.fromValue(act.getReason()) == TypeChargeOn.ПЕРЕСОРТИЦА);
        writeOffLink.setOnChangeValue(regId -> {
            // Blank or whitespace-only text is stored as null, so "  " counts as no number and
            // keeps send disabled under ПЕРЕСОРТИЦА.
            act.setWriteOffRegId(StringUtils.trimToNull(regId));
            refreshSendEnabled();
        });
        writeOffLink.validate();
        group.addItems(new CardItem<?>[]{reason, writeOffLink});
        // The group is inserted at index 1, after the first base editor; this requires the base
        // list to hold at least one item, or List.add throws.
        result.add(1, group);
        return result;
    }

    @Override
    protected List<String> refreshSendEnabled() {
        List<String> result = super.refreshSendEnabled();
        // Until getHeaderEditors has run, writeOffLink is null and only the base checks apply.
        if (writeOffLink != null) {
            // если выбрана пересортица, то должен быть задан номер акта списания
            if (act.getReason() != null && TypeChargeOn.fromValue(act.getReason()) == TypeChargeOn.ПЕРЕСОРТИЦА) {
                // Only under ПЕРЕСОРТИЦА is the enabled state set here, to whether a write-off
                // number is stored; other reasons keep the state left by the base method.
                actSend.enabledProperty().set(act.getWriteOffRegId() != null);
            }
            writeOffLink.validate();
        }
        return result;
    }

    @Override
    protected boolean isShowRest() {
        return false;
    }

    @Override
    protected EnumSet<WaybillState> getStyles() {
        return EnumSet.of(WaybillState.DEFAULT);
    }

    @Override
    protected boolean isWrongPosition(EgaisRestsActPosition pos) {
        // A zero quantity marks the position as wrong for every act type; compareTo treats 0 and
        // 0.00 alike.
        boolean result = super.isWrongPosition(pos) || BigDecimal.ZERO.compareTo(pos.getQuantity()) == 0;
        // Warehouse acts also need a bottling date, an invoice date, a non-null non-zero invoice
        // quantity and a non-empty invoice number. Excise products need at least one excise
        // barcode plus the fix date and number as well. Saleroom acts get only the base check and
        // the zero-quantity check.
        if (act.getActType() == EgaisActType.CHARGE_ON_WAREHOUSE) {
            result = result || pos.getBottlingDate() == null
                    || pos.getTTNDate() == null || pos.getTTNQuantity() == null || BigDecimal.ZERO.compareTo(pos.getTTNQuantity()) == 0
                    || StringUtils.isEmpty(pos.getTTNNumber());
            if (EgaisUtils.isExcise(pos.getProductVCode())) {
                result = result || pos.getExciseBarcodes().size() == 0
                        || pos.getEGAISFixDate() == null || StringUtils.isEmpty(pos.getEGAISFixNumber());
            }
        }
        return result;
    }

    @Override
    protected DialogManager getDialogs() {
        return dialogs;
    }

    @Override
    protected AcceptancePlaceManager getEgaisManager() {
        return egaisManager;
    }

    /**
     * Cancelling only closes the dialog, while confirming calls send.
     */
    @Override
    protected void onSend() {
        // попросить подтверждение для постановки акта на баланс
        dialogs.showDialog((Entity) DialogsEgais.acceptanceConfirmation(V.L("Egais.Rests.SendAct"), dialogs::closeDialog, this::send));
    }

    private void send() {
        try {
            dialogs.showSpinner(V.L("Egais.Rests.SendAct"));
            // The act is saved before sending. A type other than the two handled below is saved
            // and the scenario completes without anything being sent.
            saveAct();
            // отправка акта зависит от типа
            switch (act.getActType()) {
                case CHARGE_ON_SALEROOM:
                    egais.sendChargeOnShopAct(act);
                    break;
                case CHARGE_ON_WAREHOUSE:
                    egais.sendChargeOnAct(act);
                    break;
                default:
                    // акт другого типа не отправляется
                    break;
            }
            // Reached only when saving and sending raise nothing; every catch below leaves the
            // scenario open and shows an error dialog instead.
            completeScenario(EgaisScenarioResult.COMPLETE);
        } catch (EgaisConnectionException e) {
            // A connection failure shows a fixed description and is not logged. Another
            // EgaisException is logged and shows its own message, and any other exception is
            // logged and shows a generic send error.
            dialogs.showDialog((Entity) DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), () -> dialogs.closeDialog()));
        } catch (EgaisException e) {
            log.error("", e);
            dialogs.showDialog((Entity) DialogsEgais.alertCantStartUTM(e.getMessage(), () -> dialogs.closeDialog()));
        } catch (Exception e) {
            log.error("", e);
            dialogs.showDialog((Entity) DialogsEgais.alertCantStartUTM(V.L("Egais.Rests.SendAct.Error"), () -> dialogs.closeDialog()));
        }
    }

    @Override
    public RestsType getRestsType() {
        return null;
    }

}
