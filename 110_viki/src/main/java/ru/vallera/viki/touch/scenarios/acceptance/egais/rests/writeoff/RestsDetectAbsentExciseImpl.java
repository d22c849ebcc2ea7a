/*
 * Finds which of a position's recorded excise stamps are physically missing by having the user
 * scan the ones at hand. executeSynced resets the scan list and opens a counter dialog. Scans then
 * arrive through onExciseBarcode, which accepts only stamps listed in the position's rests and
 * skips repeats. Confirming completes with the stamps that were never scanned.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsDetectAbsentExcise;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class RestsDetectAbsentExciseImpl implements RestsDetectAbsentExcise, ExciseEventListener {

    private SimpleDialogEntity dialog;
    
    @UI
    private DialogManager dialogManager;

    private List<String> scanned = new ArrayList<>();
    private EgaisRestsActPosition position;

    @Override
    public void executeSynced(EgaisRestsActPosition position) {
        // The list is cleared so that stamps scanned in an earlier run on this instance do not
        // count.
        scanned.clear();
        this.position = position;
        // Cancel ends with no result, and confirm calls complete. The counter starts at 0 out of
        // the number of stamps in the rests.
        dialog = DialogsEgais.detectAbsentExcise(position.getFullName(), V.L("Egais.Rests.DetectAbsentExcises.Information", scanned.size(), position.getRestExciseBarcodes().size()),
                this::completeScenarioVoidResult, this::complete);
        dialogManager.showDialog(dialog);
    }
    
    private void complete() {
        // The result is the rest stamps minus the scanned ones. For example, rests [A,B,C] with
        // [B] scanned gives [A,C]. When everything was scanned the list is empty and the result is
        // null.
        List<String> result = ListUtils.removeAll(position.getRestExciseBarcodes(), scanned);
        completeScenario(!result.isEmpty() ? result : null);
    }

    @Override
    public void onExciseBarcode(String barcode) {
        // Repeated or unknown stamps only show an alert whose close action reopens the scan
        // dialog; the count stays unchanged.
        if (scanned.contains(barcode)) {
            dialogManager.showDialog(DialogsEgais.alertExciseAlreadyScan(position.getFullName(), () -> dialogManager.showDialog(dialog)));
            return;
        }
        if (!position.getRestExciseBarcodes().contains(barcode)) {
            dialogManager.showDialog(DialogsEgais.alertExciseAbsentInRests(position.getFullName(), () -> dialogManager.showDialog(dialog)));
            return;
        }
        dialogManager.showDialog(dialog);
        scanned.add(barcode);
        // The counter text is written into both the dialog's info entity and its information
        // field, so both copies show the new count.
        String information = String.format("Отсканировано %d из %d", scanned.size(), position.getRestExciseBarcodes().size());
        dialog.getInfo().setInformation(information);
        dialog.getInformation().set(information);
    }
}
