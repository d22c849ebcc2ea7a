/*
 * Resolves which of several numbers a report should use, and asks the user only when there is a
 * real choice. A null or empty collection completes with a void result. A single entry is returned
 * without any dialog. Two or more entries are shown as a radio select box: confirm completes with
 * the chosen item's id, and cancel gives a void result.
 */
package ru.vallera.viki.touch.scenarios.reports;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.core.scenarios.reports.SelectFnNumberScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SelectFnNumberScenarioImpl implements SelectFnNumberScenario {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced(Collection<String> fnNumbers) {
        if (fnNumbers == null || fnNumbers.isEmpty()) {
            completeScenarioVoidResult();
        } else if (fnNumbers.size() == 1) {
            completeScenario(fnNumbers.iterator().next());
        } else {
            SelectBoxEntity<RadioSettingsItem<String>> entity =
                    new SelectBoxEntity<RadioSettingsItem<String>>(
                            fnNumbers.stream().map(this::mapToItem).collect(Collectors.toList()),
                            new SelectBoxInfo(V.L("Export.SelectFnNumber")),
                            V.L("Common.Buttons.Confirm"))
                                    .setCloseAction(
                                            new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")),
                                                    (Runnable) this::completeScenarioVoidResult))
                                    .setConfirmConsumer(item -> completeScenario(item.getId()));
            dialogManager.showSelectBox(entity);
        }
    }

    private RadioSettingsItem<String> mapToItem(String fnNumber) {
        // StringUtils.defaultIfBlank shows a null, empty or whitespace-only number as the
        // Export.WithoutNumber text, while the unchanged value goes in as the second argument. A
        // blank entry therefore stays in the list and can be selected.
        return new RadioSettingsItem<>(StringUtils.defaultIfBlank(fnNumber, V.L("Export.WithoutNumber")), fnNumber);
    }

}
