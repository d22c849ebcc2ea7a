/*
 * Starts a refund from a document's purchase. Eligible purchases are loaded through
 * MakeRefundByCheckScenario, and when that yields a check, the refund-by-check mode is activated
 * with the caller's return scenario. Any other purchase goes to ErrorMakeRefundScenario with a
 * description of the document.
 */
package ru.vallera.viki.touch.scenarios.purchase.refund;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.documents.PrintDetailParams;
import ru.vallera.viki.core.scenarios.purchase.refund.ErrorMakeRefundScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.MakeRefundByCheckScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.MakeRefundScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundByCheckMode;

public class MakeRefundScenarioImpl implements MakeRefundScenario {

	@Use
	private MakeRefundByCheckScenario makeRefundByCheckScenario;
	@Use
	private RefundByCheckMode refundByCheckMode;
	@Use
	private ErrorMakeRefundScenario errorMakeRefund;
	private final CashSettings settings;

	public MakeRefundScenarioImpl() {
		this.settings = SettingsManager.getSettings(CashSettings.class);
	}

	@Override
	public void executeWith(PrintDetailParams params) {
		PurchaseEntity purchase = params.getPurchase();
		// A refundable purchase qualifies if it is INFLOW, or OUTFLOW with outflow enabled in
		// settings; inside the brackets && binds tighter than ||.
		if (purchase.isAvailableForRefund() && (purchase.getPurchaseType() == PurchaseType.INFLOW || purchase.getPurchaseType() == PurchaseType.OUTFLOW && settings.isUseOutflow())) {
			makeRefundByCheckScenario.runWith(purchase)
					.ifPresent(c -> {
						// The return mode is set before activation, so the mode knows which mode
						// to go back to when it ends.
						refundByCheckMode.setReturnMode(params.getReturnScenario());
						refundByCheckMode.activate();
					});
		} else {
			// Uses the document number's description, falling back to the purchase description
			// when no document number was given.
			errorMakeRefund.runWith(params.getDocumentNumber() != null ? params.getDocumentNumber().getDocumentNumberDescription() : params.getPurchase().getDescription());
		}
	}
}
