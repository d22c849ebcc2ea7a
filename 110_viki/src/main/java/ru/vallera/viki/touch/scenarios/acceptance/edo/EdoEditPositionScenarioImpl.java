/*
 * Builds and shows an editing card for one waybill position, and returns the edited tax, actual
 * quantity, barcodes and scanned excise marks when the user saves. executeSynced stores the
 * position and builds the card. createCard copies the position's expected and already scanned
 * excise marks into two sets, which the scan handlers and the clear action then change while the
 * card is open. Excise scans arrive through onMarkedBarcode and plain codes through
 * eventValidBarcode, and each path shows the card again after any dialog. complete checks the card
 * and passes the current field values and the scanned set to completeScenario.
 */
package ru.vallera.viki.touch.scenarios.acceptance.edo;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.acceptance.edo.EditEdoPositionParams;
import ru.vallera.viki.core.scenarios.acceptance.edo.EditPositionResult;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoEditPositionScenario;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.start.catalog.Tax;

public class EdoEditPositionScenarioImpl implements EdoEditPositionScenario, MarkedBarcodeEventListener, ValidBarcodeEventListener
{

    @UI
    private DialogManager dialogManager;

    /**
     * Set on each execution and read by every handler, so the handlers assume executeSynced has
     * already run.
     */
    private EdoWayBillPosition position;
    protected CardDialogEntity entity;
    private CardInput exciseBarcodes;
    private CardInput realQuantity;
    /**
     * Working set of the marks scanned so far; the scan handlers and the clear action change it,
     * and complete hands it over as the result's excises.
     */
    private final Set<String> scannedBarcodes = new HashSet<>();
    /**
     * Expected marks for the position; used only to check what a scan belongs to and to hide the
     * excise group when there are none.
     */
    private final Set<String> barcodes = new HashSet<>();
    private CardInput boxBarcode;
    private CardInput blockBarcode;
    private CardInput simpleBarcode;
    private CardDropdown<Tax> tax;

    @Override
    public void executeSynced(EditEdoPositionParams params)
    {
        position = params.getPosition();
        createCard();
        dialogManager.showDialog(entity);
    }

    private void createCard()
    {
        // Both sets are fields that outlive a single run, so they are cleared first; otherwise
        // marks from a previously edited position would carry over.
        scannedBarcodes.clear();
        scannedBarcodes.addAll(position.getScannedExciseBarcodes());
        barcodes.clear();
        barcodes.addAll(position.getExciseBarcodes());
        entity = new CardDialogEntity(new CardDialogInfo()
                .setAdditionalStyle("-rests")
                .setHeader(V.L("Egais.Rests.ActPosition.Header")))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Acceptance.Cancel"))
                        .setSkin(UISkins.BUTTON_WHITE), this::completeScenarioVoidResult))
                .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save"))
                        .setSkin(UISkins.BUTTON_BLUE), this::complete, false));
        CardInput name = new CardInput(V.L("Common.Title"))
                .init(position.getProductName())
                .setReadOnly(true);
        // Offers every Tax constant, labelled by its description and preset to the position's
        // current rate.
        tax = new CardDropdown<Tax>("Ставка НДС", createTaxOptions(EnumSet.allOf(Tax.class))).required()
                .init(position.getTax());
        // The plain EAN field is shown only when the position is neither a box nor a block; every
        // barcode field uses a 13-digit integer keyboard.
        simpleBarcode = new CardInput(V.L("Edo.Acceptance.Edit.EanBarcode"), KeyboardFactory.integerKeyboard(13))
                .setVisible(!position.isBox() && !position.isBlock())
                .init(position.getSimpleBarcode());
        boxBarcode = new CardInput(V.L("Edo.Acceptance.Edit.BoxEanBarcode"), KeyboardFactory.integerKeyboard(13))
                .setVisible(position.isTobacco())
                .init(position.getBoxBarcode());
        // The block barcode is shown only for block positions and cannot be typed in.
        blockBarcode = new CardInput(V.L("Edo.Acceptance.Edit.BlockEanBarcode"), KeyboardFactory.integerKeyboard(13))
                .setReadOnly(true)
                .setVisible(position.isBlock())
                .init(position.getBlockBarcode());

        realQuantity = new CardInput(V.L("Acceptance.Edit.FactAmount"))
                .init(BigDecimalConverter.toString(position.getRealQuantity()));
        // Actual quantity may not exceed the document quantity: with a document quantity of 10,
        // entering 12 fails and 10 passes.
        realQuantity.getValidator()
                .and(c -> BigDecimalConverter.fromString(c)
                        .compareTo(position.getQuantity()) <= 0, V.L("Acceptance.Edit.FactAmount.Forbidden", BigDecimalConverter.toString(position.getQuantity())));
        CardInput quantity = new CardInput(V.L("Acceptance.Edit.Amount"))
                .init(BigDecimalConverter.toString(position.getQuantity()))
                .setReadOnly(true);

        // Shows how many marks have been scanned, not the marks themselves; it is refreshed and
        // re-validated after each scan or clear.
        exciseBarcodes = new CardInput(V.L("Edo.Acceptance.Edit.ExciseBarcodes"))
                .setReadOnly(true)
                .setForceValidation(true)
                .init(String.valueOf(scannedBarcodes.size()));
        CardButton clearButton = new CardButton(new DialogServerAction(new DialogActionInfo(V.L("Edo.Rests.ActPosition.Clear"))
                .setSkin(UISkins.BUTTON_CARD),
                this::clearScannedExcise)
        );

        // The excise counter and its clear button are hidden when the position expects no excise
        // marks.
        entity.addItems(new CardGroup(V.L("Common.Product"))
                        .setItems(name, tax, simpleBarcode, boxBarcode, blockBarcode, new CardGroup(CardGroup.Type.FLOW)
                                .setItems(realQuantity, quantity)),
                new CardGroup(CardGroup.Type.FLOW)
                        .setItems(exciseBarcodes, clearButton)
                        .setVisible(!barcodes.isEmpty()));
    }

    private List<CardDropdownOption<Tax>> createTaxOptions(EnumSet<Tax> values)
    {
        return values.stream().map(type -> new CardDropdownOption<>(type.getDescription(), type)).collect(Collectors.toList());
    }

    private void clearScannedExcise()
    {
        entity.blur();

        // On cancel the card is shown again unchanged; on confirm the scanned set is emptied, the
        // counter is reset to 0 and checked, and then the card is shown.
        dialogManager.showDialog(DialogsEdo.clearConfirmation(() -> dialogManager.showDialog(entity), () ->
        {
            scannedBarcodes.clear();
            exciseBarcodes.init(String.valueOf(scannedBarcodes.size())).validate();
            dialogManager.showDialog(entity);
        }));
    }

    private void complete()
    {
        // While any card item is invalid, the save does nothing and the card stays open.
        if (!CardValidator.valid(entity.getItems()))
        {
            return;
        }
        completeScenario(new EditPositionResult(tax.getResult(),
                BigDecimalConverter.fromString(realQuantity.getResult(), null),
                simpleBarcode.getResult(), boxBarcode.getResult(), blockBarcode.getResult(), scannedBarcodes));
    }

    @Override
    public void onMarkedBarcode(String barcode)
    {
        // For a block position a scanned box code is handled as a plain box barcode
        if (position.isBlock() && EdoUtils.isBox(barcode))
        {
            eventValidBarcode(EdoUtils.extractEAN(barcode));
            return;
        }
        // The duplicate check comes before the membership check, so a repeated expected mark
        // reports "already scanned". EdoUtils.equals is used instead of Set.contains, so matching
        // does not depend on exact string equality.
        if (scannedBarcodes.stream().anyMatch(expected -> EdoUtils.equals(expected, barcode)))
        {
            dialogManager.showDialog(DialogsEdo.exciseAlreadyScan(position.getProductName(), () -> dialogManager.showDialog(entity)));
        }
        else if (barcodes.stream().noneMatch(b -> EdoUtils.equals(b, barcode)))
        {
            dialogManager.showDialog(DialogsEdo.notExistInTTN(() -> dialogManager.showDialog(entity)));
        }
        else
        {
            // The raw scanned string is stored, and the counter is refreshed and checked before
            // the card is shown again.
            scannedBarcodes.add(barcode);
            exciseBarcodes.init(String.valueOf(scannedBarcodes.size())).validate();
            dialogManager.showDialog(entity);
        }
    }

    @Override
    public void eventValidBarcode(String barcode)
    {
        // A read-only box field refuses the scan with a dialog and then shows the card again;
        // otherwise the code goes into the field without showing the card again.
        if (boxBarcode.isReadOnly())
        {
            dialogManager.showDialog(DialogsEdo.scanUnavailable( () -> dialogManager.showDialog(entity)));
            return;
        }
        boxBarcode.setInputValue(barcode);
    }

}
