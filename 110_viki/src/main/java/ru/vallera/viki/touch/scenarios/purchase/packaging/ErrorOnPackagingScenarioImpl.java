package ru.vallera.viki.touch.scenarios.purchase.packaging;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.core.scenarios.purchase.packaging.ErrorOnPackagingScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;

/**
 * Tells the cashier that the label of the packed product was not printed, with the error's message.
 */
public class ErrorOnPackagingScenarioImpl implements ErrorOnPackagingScenario {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced(Exception e) {
        dialogManager.showDialog(DialogsPurchase.alertErrorOnPackaging(e == null ? "" : StringUtils.defaultString(e.getMessage()), this::completeScenario));
    }
}
