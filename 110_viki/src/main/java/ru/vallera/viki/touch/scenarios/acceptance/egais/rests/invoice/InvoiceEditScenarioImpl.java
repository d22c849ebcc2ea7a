/*
 * Edits a warehouse rests act that is sent as a waybill to a consignee, on top of the shared act
 * editor in RestsActEditScenarioImpl. It inserts a consignee picker and a read-only document
 * format dropdown into the base header editors. It also tightens the base position check, so a
 * zero quantity or a missing form 1 or form 2 registry id counts as wrong, and supplies the
 * dialogs, place manager and position editor that the base asks for. Sending is confirmed first,
 * with a warning when any quantity exceeds its rest; confirmed sending saves the act, sends the
 * waybill and completes with COMPLETE.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.invoice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisDocumentFormat;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.ProducerEntity;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.return_to_shipper.InvoiceEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.return_to_shipper.InvoicePositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.return_to_shipper.OrganizationScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardRunnable;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActEditScenarioImpl;

public class InvoiceEditScenarioImpl extends RestsActEditScenarioImpl implements InvoiceEditScenario {

    private static final Logger log = LoggerFactory.getLogger(InvoiceEditScenarioImpl.class);

    /**
     * Kept as a field so changeConsignee can refresh its text and validation; it is assigned in
     * getHeaderEditors, which must run before any consignee change.
     */
    private CardRunnable editConsignee;

    @UI
    private AcceptancePlaceManager egaisManager;

    @UI
    private DialogManager dialogs;

    @Use
    private InvoicePositionEditScenario editPositionScenario;

    @Use
    private OrganizationScenario organizationScenario;

    /**
     * Places the consignee at index 1 and the format at index 2, right after the first base
     * editor; List.add with these indexes needs the base list to be mutable and to hold at least
     * one item.
     */
    @Override
    protected List<CardItem<?>> getHeaderEditors() {
        List<CardItem<?>> result = super.getHeaderEditors();


        editConsignee = new CardRunnable(V.L("Egais.Rests.Act.Consignee"))
                .init(act.getConsigneeName())
                .setReadOnly(false)
                .<CardRunnable>required(V.L("Egais.Rests.Act.Error.Consignee"));

        CardDropdown<Integer> editDocumentFormat = new CardDropdown<Integer>(V.L("Egais.Rests.Act.DocumentFormat"), getDocumentFormats())
                .init(act.getVersion())
                .setReadOnly(true);

        editConsignee.setOnAction(this::changeConsignee);

        // Runs the required check on the initial value, so an act without a consignee is flagged
        // as soon as the header is built.
        editConsignee.validate();

        result.add(1, editConsignee);
        result.add(2, editDocumentFormat);
        return result;
    }

    /**
     * One option per EgaisDocumentFormat, labelled by its description and keyed by its version, so
     * init(act.getVersion()) selects the act's format.
     */
    private List<CardDropdownOption<Integer>> getDocumentFormats() {
        return Arrays.stream(EgaisDocumentFormat.values())
                .map(f -> new CardDropdownOption<>(f.getDescription(), f.getVersion()))
                .collect(Collectors.toList());
    }

    private void changeConsignee() {
        // An empty Optional, as when no organization is chosen, leaves the act untouched;
        // otherwise the consignee is also stored as a producer, the act is updated and the send
        // button state is recomputed.
        organizationScenario.runWith(act.getConsignee()).ifPresent(consignee -> {
            act.setConsignee(consignee);
            editConsignee.setDisplayString(act.getConsigneeName());

            editConsignee.validate();
            egais.getRestsDAO().saveProducer(ProducerEntity.of(consignee));
            egais.updateRestAct(act);
            refreshSendEnabled();
        });
    }


    @Override
    protected boolean isWrongPosition(EgaisRestsActPosition pos) {
        // compareTo is used rather than equals, so a quantity such as 0.000, whose scale differs
        // from BigDecimal.ZERO, still counts as empty.
        boolean result = super.isWrongPosition(pos)
                || BigDecimal.ZERO.compareTo(pos.getQuantity()) == 0; // пустое кол-во
        return result // есть проблема в позиции
                || StringUtils.isBlank(pos.getInformF2RegId()) // нет формы 2
                || StringUtils.isBlank(pos.getInformF1RegId()); // нет формы 1
    }


    @Override
    public RestsType getRestsType() {
        return RestsType.WAREHOUSE;
    }

    @Override
    protected boolean isShowRest() {
        return true;
    }

    @Override
    protected EnumSet<WaybillState> getStyles() {
        return EnumSet.of(WaybillState.CHANGE_QUANTITY);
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
    protected void onSend() {
        // The warning appears only when some position's quantity exceeds its rest, for example 5
        // against a rest of 3; otherwise the message is null.
        dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Egais.Consignee.SendWaybill"),
                act.getPositions().values().stream().anyMatch(pos -> pos.getQuantity().compareTo(pos.getRestQuantity()) > 0)
                        ? V.L("Egais.Consignee.SendWaybill.Warn") : null,
                dialogs::closeDialog,
                this::send));
    }

    /**
     * The act is saved before sending, so the stored act matches what is sent; on any error the
     * dialog only closes on dismissal and completeScenario is not called, so the scenario stays
     * open for another attempt.
     */
    private void send() {
        try {
            dialogs.showSpinner(V.L("Egais.Consignee.SendWaybill"));
            saveAct();
            egais.sendWaybill(act);
            completeScenario(EgaisScenarioResult.COMPLETE);
        } catch (EgaisConnectionException e) {
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), dialogs::closeDialog));
        } catch (EgaisException e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), dialogs::closeDialog));
        } catch (Exception e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Egais.Consignee.SendWaybill.Error"), dialogs::closeDialog));
        }
    }

    @Override
    protected RestsActPositionEditScenario getPositionEdit() {
        return editPositionScenario;
    }
}
