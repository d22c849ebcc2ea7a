/*
 * Shows a radio list of the supported scales plugins and switches the Scales bean to the chosen
 * one. The options are built once, when the bean becomes available after init, and reused on every
 * run; executeSynced only re-marks which option is selected. Confirming enables the scales, sets
 * the provider and applies the settings, completing with the chosen plugin or, if that throws
 * ScalesException, disabling the scales and showing an alert.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.scales;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.SelectScaleScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Сценарий выбора модуля весов
 *
 * */
public class SelectScaleScenarioImpl implements SelectScaleScenario {
    private static final Logger log = LoggerFactory.getLogger(SelectScaleScenarioImpl.class);
    /**
     * Filled once by the init callback; stays empty until the bean arrives.
     */
    private final ArrayList<RadioSettingsItem<ScalesPlugin>> selectElements = new ArrayList<>();
    private Scales scale;
    @UI
    private DialogManager dialogManager;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(Scales.class, (it) -> {
            scale = it;
            selectElements.addAll(scale.getSupportedScales().stream()
                    .map(scale -> new RadioSettingsItem<>(scale.getReadableName(), scale))
                    .collect(Collectors.toList())
            );
        });
    }

    @Override
    public void executeSynced(ScalesPlugin currentScalePlugin) {
        // Uses reference equality, so a null current plugin leaves every option unselected.
        selectElements.forEach(e -> e.onChangeProperty().set(currentScalePlugin == e.getId()));

        SelectBoxEntity<RadioSettingsItem<ScalesPlugin>> content = new SelectBoxEntity<>(selectElements,
                new SelectBoxInfo(V.L("Settings.Scales.Select")),
                V.L("Common.Buttons.Confirm"))
                .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), (Runnable)(() -> cancel(currentScalePlugin))))
                .setConfirmConsumer(this::selectScalePlugin);
        dialogManager.showSelectBox(content);
    }

    private void cancel(ScalesPlugin currentScalePlugin) {
        // Cancelling returns the previous plugin only if the scales are still enabled, otherwise
        // null.
        completeScenario(scale.isEnabled() ? currentScalePlugin : null);
    }

    private void selectScalePlugin(RadioSettingsItem<ScalesPlugin> scalePlugin) {
        ScalesPlugin scaleId = scalePlugin.getId();
        try {
            scale.setEnabled(true);
            scale.setCurrentProvider(scaleId);
            scale.onSettingsChanged(dialogManager::showSpinner);

            completeScenario(scaleId);
        } catch (ScalesException e) {
            log.warn("Error on select scale plugin", e);
            // A failed switch leaves the scales disabled; the alert is given
            // completeScenarioVoidResult as its action, ending the scenario with no result.
            scale.setEnabled(false);

            dialogManager.showDialog(DialogsSettings.alertScalesSearch(this::completeScenarioVoidResult));
        }
    }
}
