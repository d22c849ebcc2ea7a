/*
 * Edits or creates one payment hot key binding, which pairs a HotKey with a PaymentTypeHotKey
 * stored in CashSettings. executeSynced gets the existing entry, or null for a new one, resets the
 * fields from it and shows a two-item page. The payment type item opens a radio select box, and
 * the key code item opens a key assignment dialog that is enabled only once a type is selected.
 * For a binding with no key yet, confirming a type leads straight into key assignment.
 * onFinishEvent writes the pair, and the delete header action removes it; both need init to have
 * loaded cashSettings first.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules.hotkeys;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.HotKey;
import ru.vallera.pos.settings.PaymentTypeHotKey;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.settings.sale_rules.hotkeys.HotKeyScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

public class HotKeyScenarioImpl implements HotKeyScenario {

    private CashSettings cashSettings;

    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;

    @Nullable
    private HotKey selectedHotKey;
    @Nullable
    private PaymentTypeHotKey previousPaymentType;
    @Nullable
    private PaymentTypeHotKey selectedPaymentType;

    private RunnableSettingsItem paymentType;
    private RunnableSettingsItem keyCode;

    /**
     * True when executeSynced received null; it hides the delete tool so an unsaved binding cannot
     * be deleted.
     */
    private boolean isNew;

    @Override
    public void init() {
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public List<HeaderTools> getHeaderTools() {
        // Delete is offered only when editing an existing entry that has a payment type.
        return !isNew && selectedPaymentType != null ? Collections.singletonList(HeaderTools.DELETE) : Collections.emptyList();
    }

    @Override
    public String getHeaderTitle() {
        return selectedPaymentType != null
                ? V.L("Settings.SaleRules.CheckPayment.EditHotKey", selectedPaymentType.getDescription())
                : V.L("Settings.SaleRules.CheckPayment.NewHotKey");
    }

    @Override
    public void executeSynced(Map.Entry<HotKey, PaymentTypeHotKey> params) {
        // All four fields are reset on every run, so nothing carries over from an earlier use of
        // this object; previousPaymentType keeps the original type so onFinishEvent can drop its
        // binding if another type is chosen.
        isNew = params == null;
        selectedHotKey = params != null ? params.getKey() : null;
        previousPaymentType = params != null ? params.getValue() : null;
        selectedPaymentType = params != null ? params.getValue() : null;

        paymentType = new RunnableSettingsItem(V.L("Settings.SaleRules.CheckPayment.PaymentType"), this::selectPaymentType);
        keyCode = new RunnableSettingsItem(V.L("Settings.SaleRules.CheckPayment.KeyCode"), this::assignKeyCode);
        keyCode.setEnabled(selectedPaymentType != null);

        if (params != null) {
            paymentType.setDescription(params.getValue().getDescription());
            keyCode.setDescription(params.getKey().getDescription());
        }

        SettingsPageEntity page = new SettingsPageEntity(paymentType, keyCode);
        settingsManager.showSettingPage(page);
    }

    private void selectPaymentType() {
        List<RadioSettingsItem<PaymentTypeHotKey>> selectElements = getPaymentTypes();
        // Checks the radio item equal to the current selection, comparing by reference, which
        // matches enum constants.
        selectElements.forEach(e -> e.onChangeProperty().set(selectedPaymentType == e.getId()));

        SelectBoxEntity<RadioSettingsItem<PaymentTypeHotKey>> content = new SelectBoxEntity<>(selectElements, new SelectBoxInfo(
                V.L("Settings.SaleRules.CheckPayment.PaymentType")), V.L("Common.Buttons.Confirm"))
                .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")),
                        dialogManager::closeDialog))
                .setConfirmConsumer(this::selectPaymentType);

        dialogManager.showSelectBox(content);
    }

    /**
     * Confirm handler of the select box: it refreshes both item texts and the header title, and
     * when no key exists yet it opens key assignment right away.
     */
    private void selectPaymentType(RadioSettingsItem<PaymentTypeHotKey> paymentType) {
        selectedPaymentType = paymentType.getId();
        this.paymentType.setDescription(selectedPaymentType.getDescription());
        this.keyCode.setEnabled(selectedPaymentType != null);
        updateHead();
        if (selectedHotKey == null) {
            assignKeyCode();
        }
    }

    private void assignKeyCode() {
        // The consumer records the key in selectedHotKey before calling onFinishEvent, so the save
        // check there sees both values set.
        dialogManager.showDialog(DialogsSettings.assignKeyCodeDialog(selectedPaymentType, this::completeScenario, hotKey -> {
            selectedHotKey = hotKey;
            dialogManager.closeDialog();
            onFinishEvent();
        }));
    }

    @Override
    public void eventDeletePressed() {
        if (selectedPaymentType != null) {
            // On confirm the binding of the selected type is removed and the scenario ends with a
            // void result; cancel only closes the dialog.
            dialogManager.showDialog(DialogsCommons.warnConfirmation(DialogImage.BAD, V.L("Common.Buttons.Delete"), selectedPaymentType.getDescription(),
                    V.L("Settings.SaleRules.CheckPayment.Delete"), () -> {
                        // reset hotkey
                        cashSettings.deletePaymentHotKey(selectedPaymentType);

                        completeScenarioVoidResult();
                    }, dialogManager::closeDialog));
        }
    }

    @Override
    public void onFinishEvent() {

        // A save needs both values; with old type A and new type B, A's binding is deleted first
        // and the key is then stored under B, so A does not keep the key.
        if (selectedPaymentType != null && selectedHotKey != null) {
            if (previousPaymentType != null && previousPaymentType != selectedPaymentType) {
                cashSettings.deletePaymentHotKey(previousPaymentType);
            }
            // store hotkey
            cashSettings.setPaymentHotKey(selectedHotKey, selectedPaymentType);
        }
        // A type with no key shows an error whose first action closes it so the user can go on,
        // and whose second ends with a void result; otherwise, including when nothing was chosen,
        // the scenario completes.
        if (selectedPaymentType != null && selectedHotKey == null) {
            dialogManager.showDialog(DialogsCommons.getErrorGotItOrSkip(V.L("Dialogs.Error"),
                    V.L("Settings.SaleRules.CheckPayment.KeyUnassigned"), dialogManager::closeDialog, this::completeScenarioVoidResult));
        } else {
            completeScenario();
        }
    }

    /**
     * Only types that pass filterPaymentType are listed, in enum declaration order, each labelled
     * with its description.
     */
    private List<RadioSettingsItem<PaymentTypeHotKey>> getPaymentTypes() {
        return Arrays.stream(PaymentTypeHotKey.values())
                .filter(PaymentTypeHotKey::filterPaymentType)
                .map(paymentHotKey -> new RadioSettingsItem<>(paymentHotKey.getDescription(), paymentHotKey))
                .collect(Collectors.toList());
    }
}
