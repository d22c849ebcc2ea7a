/*
 * Drives the waybill editing screen: it lists the positions, tracks the selected one by identity,
 * routes scans to positions, opens the position editor, and ends by sending or going back. init
 * receives the EdoModule through a callback, and completeScenario saves the waybill through it
 * whenever the result is not null. showWayBill resets the selection, sets the Back and Send footer
 * actions, copies the positions into sortedPositions, and selects the first one that needs a
 * barcode. Tapping the selected position again runs EdoEditPositionScenario and writes its result
 * back into both the position and its list item.
 */
package ru.vallera.viki.touch.scenarios.acceptance.edo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.SubModeScenario;
import ru.vallera.viki.core.events.EgaisEventListener;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.acceptance.edo.EditEdoPositionParams;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoAcceptScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoEditPositionScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentPositionItem;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentUpdateEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.scenarios.acceptance.egais.EgaisUIMapper;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;

public class EdoEditScenarioImpl implements EdoEditScenario, SubModeScenario<EdoMode>, MarkedBarcodeEventListener, ValidBarcodeEventListener,
        UnhandledBarcodeEventListener, EgaisEventListener
{

    @Use
    private EdoAcceptScenario acceptScenario;
    @Use
    private EdoEditPositionScenario editScenario;

    @UI
    private AcceptancePlaceManager placeManager;
    @UI
    private DialogManager dialogManager;
    
    /**
     * Null means nothing is selected; otherwise the value is the key for both the waybill's
     * position map and the on-screen entity.
     */
    @Nullable
    private String selectedPositionIdentity;

    /**
     * A list copy of the map's values; every scan handler walks it in order, so the first matching
     * position wins.
     */
    private List<EdoWayBillPosition> sortedPositions;

    private EdoWayBill currentWayBill;
    private EdoModule edoModule;

    @Override
    public Class<EdoMode> getParentModeScenario()
    {
        return EdoMode.class;
    }

    @Override
    public void init()
    {
        // edoModule is assigned only when the callback fires, and completeScenario dereferences
        // it.
        VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
    }

    @Override
    public void executeSynced(EdoWayBill wayBill)
    {
        showWayBill(wayBill);
    }

    private void showWayBill(EdoWayBill wayBill)
    {
        currentWayBill = wayBill;
        // Clearing the selection makes selectNextPosition start its search at index 0.
        selectedPositionIdentity = null;
        var upd = new EgaisDocumentUpdateEntity(EgaisUIMapper.calculateStates(true, true));
        upd.setFooterActions(Arrays.asList(
                new DialogServerAction(() -> completeScenario(EgaisScenarioResult.RETURN), VikiLang.getString("Common.Buttons.Back")),
                new DialogServerAction(() -> accept(wayBill), VikiLang.getString("Common.Buttons.Send"))
        ));
        placeManager.updateWaybill(upd);
        sortedPositions = new ArrayList<>(wayBill.getPositions().values());
        selectNextPosition();
    }

    private void selectNextPosition()
    {
        var selectedPosition = getSelectedPosition();
        // Two passes: from the position after the current one, then wrapping around from the start
        var iteration = 2;
        // indexOf returns -1 for a position that is not in the list, which also makes the search
        // start at 0.
        var i = selectedPosition == null ? 0 : sortedPositions.indexOf(selectedPosition) + 1;
        while (iteration > 0)
        {
            for (var index = i; index < sortedPositions.size(); index++)
            {
                var pos = sortedPositions.get(index);
                if (pos.isNeedBarcode())
                {
                    selectedPositionIdentity = pos.getIdentity();
                    getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::select);
                    return;
                }
            }
            iteration--;
            i = 0;
        }
        selectedPositionIdentity = null;
    }

    @Override
    public void egaisDocumentPositionSelected(String newPositionIdentity)
    {
        // Tapping the already selected position opens the editor; tapping a different one only
        // moves the highlight.
        if (StringUtils.equals(newPositionIdentity, selectedPositionIdentity))
        {
            var selectedPositionItem = placeManager.getCurrentEntity().getPosition(newPositionIdentity);
            var position = currentWayBill.getPositions().get(selectedPositionIdentity);
            // An empty result, such as a cancel in the editor, leaves the position and its list
            // item unchanged.
            editScenario.runWith(new EditEdoPositionParams(currentWayBill, position)).ifPresent(result ->
            {
                position.setRealQuantity(result.getQuantity())
                        .setTax(result.getTax())
                        .setScannedExciseBarcodes(result.getExcises())
                        .setSimpleBarcode(result.getSimpleBarcode())
                        .setBoxBarcode(result.getBoxBarcode())
                        .setBlockBarcode(result.getBlockBarcode());
                selectedPositionItem.setRealQuantity(position.getRealQuantity());
                selectedPositionItem.setExcises(position.getExcisesLabel());
                // The list shows the box barcode, falling back to the plain barcode when the box
                // code is blank.
                selectedPositionItem.setBarcode(StringUtils.defaultIfBlank(result.getBoxBarcode(), result.getSimpleBarcode()));
                selectedPositionItem.setAdditionalBarcode(result.getBlockBarcode());
                selectedPositionItem.setHint(position.getHint());
            });
            return;
        }
        if (selectedPositionIdentity != null)
        {
            getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
        }
        selectedPositionIdentity = newPositionIdentity;
        getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::select);
    }

    private void accept(EdoWayBill wayBill)
    {
        // The screen completes only when the accept scenario returns a result; otherwise the user
        // stays on the waybill.
        acceptScenario.runWith(wayBill).ifPresent(result -> completeScenario(EgaisScenarioResult.COMPLETE));
    }

    private EdoWayBillPosition getSelectedPosition()
    {
        return selectedPositionIdentity == null ? null : currentWayBill.getPositions().get(selectedPositionIdentity);
    }

    private Optional<EgaisDocumentPositionItem> getSelectedPositionItem()
    {
        return selectedPositionIdentity == null ? Optional.empty() : Optional.ofNullable(placeManager.getCurrentEntity().getPosition(selectedPositionIdentity));
    }

    private Optional<EgaisDocumentPositionItem> getPositionItemByIdentity(String identity)
    {
        return identity == null ? Optional.empty() : Optional.ofNullable(placeManager.getCurrentEntity().getPosition(identity));
    }

    @Override
    public void onRefresh()
    {
        completeScenario(EgaisScenarioResult.REFRESH);
    }

    @Override
    public void completeScenario(EgaisScenarioResult result)
    {
        // A null result completes the scenario without saving the waybill.
        if (result != null)
        {
            edoModule.save(currentWayBill);
        }
        EdoEditScenario.super.completeScenario(result);
    }

    @Override
    public void onUnhandledBarcode(String barcode)
    {
        // The code is treated as a group code: a non-null child list from getExciseBarcodes means
        // the position contains it. Only children not already scanned (by EdoUtils.equals) are
        // added, and that position becomes selected.
        for (var position : sortedPositions)
        {
            var childBarcodes = position.getExciseBarcodes(barcode);
            if (childBarcodes != null)
            {
                var scanned = position.getScannedExciseBarcodes();
                getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
                selectedPositionIdentity = position.getIdentity();
                scanned.addAll(childBarcodes.stream().filter(childBarcode -> scanned.stream()
                        .noneMatch(scannedBarcode -> EdoUtils.equals(scannedBarcode, childBarcode))).collect(Collectors.toSet()));
                getPositionItemByIdentity(selectedPositionIdentity).ifPresent(pos ->
                {
                    pos.setExcises(position.getExcisesLabel());
                    pos.select();
                });
                // The scan was handled on the list, so any open dialog is closed.
                dialogManager.closeDialog();
                return;
            }
        }
        // No position owns the code, so the not-in-waybill dialog is shown and its action closes
        // it.
        dialogManager.showDialog(DialogsEdo.notExistInTTN(dialogManager::closeDialog));
    }

    @Override
    public void onMarkedBarcode(String barcode)
    {
        // For each position the duplicate check runs before the membership check. A mark already
        // scanned on an earlier position therefore stops the search with "already scanned", and
        // the position editor is never opened.
        for (var position : sortedPositions)
        {
            var scannedBarcodes = position.getScannedExciseBarcodes();
            if (scannedBarcodes.stream().anyMatch(expected -> EdoUtils.equals(expected, barcode)))
            {
                dialogManager.showDialog(DialogsEdo.exciseAlreadyScan(position.getProductName(), dialogManager::closeDialog));
                return;
            }
            var barcodes = position.getExciseBarcodes();
            if (barcodes.stream().anyMatch(b -> EdoUtils.equals(b, barcode)))
            {
                getSelectedPositionItem().ifPresent(EgaisDocumentPositionItem::deselect);
                selectedPositionIdentity = position.getIdentity();
                scannedBarcodes.add(barcode);
                getPositionItemByIdentity(selectedPositionIdentity).ifPresent(pos ->
                {
                    pos.setExcises(position.getExcisesLabel());
                    pos.select();
                });
                dialogManager.closeDialog();
                return;
            }
        }
        dialogManager.showDialog(DialogsEdo.notExistInTTN(dialogManager::closeDialog));
    }

    @Override
    public void eventValidBarcode(String barcode)
    {
        // Plain barcodes are not accepted on this screen and always bring up the wrong-excise
        // dialog.
        dialogManager.showDialog(DialogsEdo.wrongExcise(dialogManager::closeDialog));
    }

}
