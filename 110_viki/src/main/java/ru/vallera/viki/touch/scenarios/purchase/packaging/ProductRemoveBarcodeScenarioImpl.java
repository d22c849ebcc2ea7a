/*
 * Shows the caller's barcodes as checkboxes in a select box and, on confirm, removes the ticked
 * ones from the set returned by param.getValues(), then completes with no result. executeSynced
 * rebuilds all the fields below on each run, and the callbacks share them: each checkbox listener
 * updates selected and enables or disables the confirm action, complete reads selected, and cancel
 * completes without touching values.
 */
package ru.vallera.viki.touch.scenarios.purchase.packaging;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.scenarios.purchase.packaging.BarcodesOperationParam;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductRemoveBarcodeScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class ProductRemoveBarcodeScenarioImpl implements ProductRemoveBarcodeScenario {

    @UI
    private DialogManager dialogManager;

    /**
     * Barcodes currently ticked in the dialog; being a set, ticking and unticking the same barcode
     * leaves at most one entry.
     */
    private Set<String> selected;
    /**
     * The caller's own set from the parameter, so complete edits that set in place rather than a
     * copy.
     */
    private Set<String> values;
    private DialogServerAction confirmAction;
    private DialogServerAction closeAction;

    @Override
    public void executeSynced(BarcodesOperationParam param) {
        values = param.getValues();
        selected = new HashSet<>();
        // Starts disabled because nothing is ticked yet; only the checkbox listener in makeItem
        // turns it on.
        confirmAction = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.DeleteSelected")), this::complete)
                .setEnabled(false);
        confirmAction.setEntityKiller(false);
        closeAction = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult);
        closeAction.setEntityKiller(false);

        dialogManager.showSelectBox(new SelectBoxEntity(getItems(), new SelectBoxInfo(param.getCaption()))
                .setCloseAction(closeAction)
                .setConfirmAction(confirmAction));
    }

    private void complete() {
        // Removing a barcode that is absent is a no-op, so duplicates or stale entries in selected
        // are harmless.
        values.removeAll(selected);

        completeScenarioVoidResult();
    }

    @Override
    public void completeScenario(Void result) {
        ScenarioExecutionManager.complete(this, result);
    }

    private List<ToggleSettingsItem> getItems() {
        // One unticked checkbox per barcode, in the set's iteration order; an empty set yields an
        // empty list and the confirm action can never be enabled.
        return values.stream()
                .map(this::makeItem)
                .collect(Collectors.toList());
    }

    private ToggleSettingsItem makeItem(String barcode) {
        return new CheckboxSettingsItem(barcode,
                newValue -> {
                    if (newValue) {
                        selected.add(barcode);
                    } else {
                        selected.remove(barcode);
                    }

                    // Example: tick A then B gives {A, B} and enables confirm; untick both and the
                    // empty set disables it again.
                    confirmAction.setEnabled(!selected.isEmpty());
                },
                false);
    }

}
