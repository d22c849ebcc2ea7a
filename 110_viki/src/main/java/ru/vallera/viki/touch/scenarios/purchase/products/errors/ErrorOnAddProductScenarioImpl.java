package ru.vallera.viki.touch.scenarios.purchase.products.errors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.core.scenarios.purchase.products.errors.ErrorOnAddProductScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;

/**
 * Tells the cashier that the product was not added, with the error's message (none when run without one).
 */
public class ErrorOnAddProductScenarioImpl implements ErrorOnAddProductScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(Exception e) {
		dialogManager.showDialog(DialogsPurchase.alertErrorOnAddProduct(e == null ? "" : StringUtils.defaultString(e.getMessage()), this::completeScenario));
	}
}
