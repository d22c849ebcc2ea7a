/*
 * Asks for confirmation before declining an EDO waybill. Cancelling completes the scenario without
 * a result.
 */
package ru.vallera.viki.touch.scenarios.acceptance.edo;

import ru.vallera.viki.core.scenarios.acceptance.edo.EdoDeclineScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.edo.EdoWayBill;

public class EdoDeclineScenarioImpl implements EdoDeclineScenario {

	@UI
	private DialogManager dialogs;

	private EdoModule edoModule;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
	}

	@Override
	public void executeSynced(EdoWayBill wayBill) {
		dialogs.showDialog(DialogsEdo.declineTTN(() -> decline(wayBill), this::completeScenarioVoidResult));
	}

	/**
	 * The decline is sent, then the waybill is saved. The scenario completes with true only if
	 * both succeed. Any exception shows an error and completes without a result.
	 */
	private void decline(EdoWayBill wayBill) {
		dialogs.showSpinner(V.L("Edo.Acceptance.Declining"));
		try {
			edoModule.declineEdo(wayBill);
			edoModule.save(wayBill);
			completeScenario(true);
		} catch (Exception e) {
			dialogs.showDialog(DialogsEdo.alertWithError(V.L("Edo.Acceptance.Error.Declining"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}
}
