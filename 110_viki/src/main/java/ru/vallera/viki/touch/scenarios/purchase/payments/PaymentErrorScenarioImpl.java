package ru.vallera.viki.touch.scenarios.purchase.payments;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.core.scenarios.purchase.payments.PaymentErrorScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.main.UI;

/**
 * Shows why the payment of the check failed; the check is already back in goods entry or discounts.
 */
public class PaymentErrorScenarioImpl implements PaymentErrorScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(Exception e) {
		dialogManager.showDialog(DialogsPayment.alertErrorOnAddPayment(e == null ? "" : StringUtils.defaultString(e.getMessage()), this::completeScenario));
	}
}
