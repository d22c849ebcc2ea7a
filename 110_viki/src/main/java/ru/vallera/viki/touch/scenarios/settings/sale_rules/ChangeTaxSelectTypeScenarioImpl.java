/*
 * Lets the user choose, in a select box, how the tax mode is selected, from all TaxModeSelectType
 * values. The value stored in the cash settings starts selected. Save writes the chosen value back
 * to the cash settings and completes with it; Cancel completes with no result. init must run
 * before executeSynced, because building the list reads cashSettings.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxSelectTypeScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class ChangeTaxSelectTypeScenarioImpl implements ChangeTaxSelectTypeScenario {

    private CashSettings cashSettings;

    @UI private DialogManager dialogManager;

    @Override
    public void init() {
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public void executeSynced() {

        // Cancel leaves the stored setting untouched.
        DialogServerAction closeAction = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), (Runnable) this::completeScenarioVoidResult);

        SelectBoxEntity<RadioSettingsItem<TaxModeSelectType>> content =
                new SelectBoxEntity<>(getTaxModeSelectTypes(), new SelectBoxInfo(V.L("Settings.SaleRules.TaxModeSelectType")), V.L("Common.Buttons.Save"))
                        .setCloseAction(closeAction)
                        .setConfirmConsumer(item -> onSaveSelectedMode(item.getId()));

        dialogManager.showSelectBox(content);
    }

    private List<RadioSettingsItem<TaxModeSelectType>> getTaxModeSelectTypes() {
        // Enum values sort in declaration order, and each item is labelled by its description.
        // When the stored value is non-null, exactly one item starts selected; when it is null,
        // none does.
        return Stream.of(TaxModeSelectType.values())
                .sorted()
                .map(taxModeSelectType -> new RadioSettingsItem<>(
                        taxModeSelectType.getDescription(), taxModeSelectType, cashSettings.getTaxModeSelectType() == taxModeSelectType))
                .collect(Collectors.toList());
    }

    private void onSaveSelectedMode(TaxModeSelectType taxModeSelectType) {
        // The value is written to the settings object before completing, so the caller receives a
        // value that is already stored there.
        cashSettings.setTaxModeSelectType(taxModeSelectType);
        completeScenario(taxModeSelectType);
    }

}
