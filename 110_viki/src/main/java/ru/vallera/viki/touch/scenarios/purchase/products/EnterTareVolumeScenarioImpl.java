package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.viki.core.scenarios.purchase.products.EnterTareVolumeScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;

public class EnterTareVolumeScenarioImpl implements EnterTareVolumeScenario {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced(String productName) {
        // The dialog completes with the volume in litres, or with no result when it is closed.
        dialogManager.showDialog(DialogsPurchase.inputTareVolume(productName, this::completeScenario, this::completeScenarioVoidResult));
    }
}
