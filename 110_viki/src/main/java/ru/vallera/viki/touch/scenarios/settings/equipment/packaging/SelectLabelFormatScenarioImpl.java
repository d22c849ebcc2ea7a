/*
 * Shows a single-choice dialog of every LabelFormat value, with the format from the parameter
 * pre-selected. Confirming passes the chosen format to the parameter's optional change callback
 * and completes the scenario with it. Cancelling completes with the original format, so the caller
 * gets a value in both cases.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.packaging;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.settings.packaging.LabelFormat;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectLabelFormatParameter;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.SelectLabelFormatScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SelectLabelFormatScenarioImpl implements SelectLabelFormatScenario {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced(SelectLabelFormatParameter params) {
        // Formats are compared with ==, which holds for the constants returned by values(). Each
        // item carries the format itself, so x.getId() on confirm yields the chosen LabelFormat.
        SelectBoxEntity<RadioSettingsItem<LabelFormat>> entity = new SelectBoxEntity<>(
                Stream.of(LabelFormat.values())
                        .map(x -> makeSelectElement(x, x == params.getLabelFormat()))
                        .collect(Collectors.toList()),
                new SelectBoxInfo(V.L("Settings.Packaging.SelectLabelFormat")),
                V.L("Common.Buttons.Save"))
                .setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), () -> completeScenario(params.getLabelFormat())))
                .setConfirmConsumer((x) -> this.onSelectPrinter(params, x.getId()));
        dialogManager.showSelectBox(entity);
    }

    private void onSelectPrinter(SelectLabelFormatParameter parameter, LabelFormat labelFormat) {
        // The callback is optional; when it is absent, the choice is only returned as the scenario
        // result.
        parameter.getOnChange().ifPresent(it -> it.accept(labelFormat));
        completeScenario(labelFormat);
    }

    private RadioSettingsItem<LabelFormat> makeSelectElement(LabelFormat labelFormat, boolean selected) {
        // The item is labelled with the format's description and carries the format as its value.
        return new RadioSettingsItem<>(labelFormat.getDescription(), labelFormat, selected);
    }
}
