package ru.vallera.viki.touch.scenarios.purchase.payments;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.payments.InputPaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PrintTareOpenDocumentScenario;

/**
 * The payment step of the subtotal: a tare opening has nothing to pay and only prints its document;
 * any other check is paid through the payment dialog. The result tells whether the check was done.
 */
public class PaymentScenarioImpl implements PaymentScenario {

	@Use
	private InputPaymentScenario inputPaymentScenario;
	@Use
	private PrintTareOpenDocumentScenario printTareOpenDocumentScenario;

	@Override
	public void executeSynced(PurchaseEntity purchase) {
		if (purchase.isTareOpening()) {
			completeScenario(printTareOpenDocumentScenario.runWith(purchase).orElse(false));
		} else {
			completeScenario(inputPaymentScenario.runWith(purchase).orElse(false));
		}
	}
}
