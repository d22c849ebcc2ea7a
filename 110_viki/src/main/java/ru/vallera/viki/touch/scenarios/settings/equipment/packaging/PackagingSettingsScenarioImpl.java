/*
 * Builds the packaging settings page from the stored PackagingSettings and keeps its items
 * consistent with one another. Turning packaging on immediately opens the printer picker. A picked
 * printer updates the printer description and shows the DPL and label-format items only for a DPL
 * printer. When the picker yields no printer, packaging is switched back off. Values reach the
 * settings through the callbacks passed to the toggles and the selection scenarios. init must run
 * before executeSynced, because the page reads the settings object that init loads. The item
 * fields are shared with the callbacks, so the callbacks act on the most recently built page.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.packaging;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.packaging.DefaultPrintService;
import ru.vallera.pos.settings.packaging.LabelFormat;
import ru.vallera.pos.settings.packaging.PackagingSettings;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.PackagingSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectLabelFormatParameter;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectLabelFormatScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectPrinterScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectPrinterScenarioParameter;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;

/**
 * The scenario is blocked while the subscription renewal is inactive or expired.
 */
@ForbiddenStates({ ForbiddenState.RENEW_SUBSCRIPTION_INACTIVE, ForbiddenState.RENEW_SUBSCRIPTION_EXPIRED })
public class PackagingSettingsScenarioImpl implements PackagingSettingsScenario {

    // Loaded once in init; the items take their initial values from it, and the callbacks write
    // changes back into it.
    private PackagingSettings settings;
    private ToggleSettingsItem usePackaging;
    private RunnableSettingsItem selectedPrinter;
    private ToggleSettingsItem useDPL;
    private RunnableSettingsItem labelFormat;

    @UI
    private SettingsPlaceManager settingsManager;
    @Use
    private SelectPrinterScenario selectPrinterScenario;
    @Use
    private SelectLabelFormatScenario selectLabelFormatScenario;

    @Override
    public String getHeaderTitle() {
        return VikiLang.getString("Settings.Packaging");
    }

    @Override
    public void init() {
        PackagingSettingsScenario.super.init();
        settings = SettingsManager.getSettings(PackagingSettings.class);
    }

    @Override
    public void executeSynced() {
        usePackaging = new ToggleSettingsItem(V.L("Settings.Packaging.Use"), this::setUsePackaging, settings.isUsePackaging());
        selectedPrinter = new RunnableSettingsItem(V.L("Settings.Packaging.SelectedPrinter"), settings.getSelectedPrinterName(),
                this::selectPrinter);
        // The printer item's visibility is bound to the packaging toggle, so it follows on and off
        // without explicit calls in setUsePackaging.
        selectedPrinter.visibleProperty().bind(usePackaging.onChangeProperty());

        useDPL = new ToggleSettingsItem(V.L("Settings.Packaging.DPL"), settings::setUseDPL, settings.isUseDPL());
        // Visible only if packaging is on and the stored printer is a DPL printer; for example,
        // packaging on with a non-DPL printer keeps it hidden.
        useDPL.setVisible(usePackaging.get() && settings.getSelectedPrinter().isDPLPrinter());

        labelFormat = new RunnableSettingsItem(V.L("Settings.Packaging.SelectedLabelFormat"),
                settings.getSelectedLabelFormat().getDescription(), this::selectLabelFormat);
        labelFormat.setVisible(usePackaging.onChangeProperty().get() && settings.getSelectedPrinter().isDPLPrinter());

        settingsManager.showSettingPage(new SettingsPageEntity(usePackaging, selectedPrinter, labelFormat));
    }

    private void setUsePackaging(boolean value) {
        // Clears the printer description first so that an old name is not shown; a successful pick
        // in selectPrinter sets it again.
        selectedPrinter.setDescription(null);
        settings.setUsePackaging(value);
        if (value) {
            // Turning packaging on opens the printer picker straight away, and its outcome decides
            // the visibility of the DPL and label-format items.
            selectPrinter();
        } else {
            // Turning packaging off clears the DPL toggle and hides both items that depend on a
            // DPL printer.
            useDPL.set(false);
            useDPL.setVisible(false);
            labelFormat.setVisible(false);
        }
    }

    private void selectLabelFormat() {
        LabelFormat value = settings.getSelectedLabelFormat();
        // The current format is passed so the dialog can pre-select it, with
        // settings::setSelectedLabelFormat as the change callback; the description changes only
        // when the scenario yields a result.
        selectLabelFormatScenario.runWith(new SelectLabelFormatParameter(value, settings::setSelectedLabelFormat))
                .ifPresent(selected -> labelFormat.setDescription(selected.getDescription()));
    }

    private void selectPrinter() {
        DefaultPrintService value = settings.getSelectedPrinter();
        // An empty result becomes null so that the branches below can tell a picked printer from
        // no result.
        DefaultPrintService selected = selectPrinterScenario
                .runWith(new SelectPrinterScenarioParameter(value, settings::setSelectedPrinter))
                .orElse(null);
        if (selected != null) {
            selectedPrinter.setDescription(selected.getName());
            // A non-DPL printer cannot keep DPL on, so the toggle is cleared before the item is
            // hidden.
            if (!selected.isDPLPrinter()) {
                useDPL.set(false);
            }
            useDPL.setVisible(selected.isDPLPrinter());
            labelFormat.setVisible(selected.isDPLPrinter());
        } else {
            // With no printer, packaging itself is switched off along with DPL, which leaves the
            // same state as turning packaging off by hand.
            usePackaging.set(false);
            useDPL.set(false);
            useDPL.setVisible(false);
            labelFormat.setVisible(false);
        }
    }
}
