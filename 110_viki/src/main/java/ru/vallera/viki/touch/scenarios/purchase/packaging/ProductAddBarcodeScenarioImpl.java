package ru.vallera.viki.touch.scenarios.purchase.packaging;

import ru.vallera.viki.core.scenarios.purchase.packaging.BarcodesOperationParam;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductAddBarcodeScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.main.UI;

/**
 * Asks for one barcode (a valid EAN-13, EAN-8 or UPC-A) or article and adds it to the set returned by
 * param.getValues(); cancelling leaves that set unchanged.
 */
public class ProductAddBarcodeScenarioImpl implements ProductAddBarcodeScenario {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced(BarcodesOperationParam param) {
        dialogManager.showInputDialog(DialogsCommons.inputBarcode(param.getCaption(), param.getType().getMaxLength(), value -> {
            param.getValues().add(value.trim());
            completeScenarioVoidResult();
        }, "", this::completeScenarioVoidResult), param.getType().getKeyboardTask());
    }
}
