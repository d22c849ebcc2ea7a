package ru.vallera.viki.touch.scenarios.purchase.refund;

import ru.vallera.viki.core.scenarios.purchase.refund.ErrorMakeRefundScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;

/**
 * The found document is no sale that can be refunded: names it and ends on "got it".
 */
public class ErrorMakeRefundScenarioImpl implements ErrorMakeRefundScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(String documentDescription) {
		dialogManager.showDialog(DialogsPurchase.alertPurchaseNotSale(documentDescription, this::completeScenario));
	}
}
