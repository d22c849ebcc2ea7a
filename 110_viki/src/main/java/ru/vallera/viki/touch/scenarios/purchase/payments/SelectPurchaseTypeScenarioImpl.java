package ru.vallera.viki.touch.scenarios.purchase.payments;

import java.util.Arrays;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.viki.core.scenarios.purchase.payments.SelectPurchaseTypeScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * With outflow in use, the cashier picks whether the check is an inflow or an outflow. Closing the
 * list gives no result, and the subtotal is cancelled.
 */
public class SelectPurchaseTypeScenarioImpl implements SelectPurchaseTypeScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(PurchaseEntity purchase) {
		dialogManager.showDialog(ListBoxBuilder.of(V.L("Purchase.PurchaseType.Select"))
				.close(this::completeScenarioVoidResult)
				.actions(Arrays.asList(PurchaseType.INFLOW, PurchaseType.OUTFLOW), PurchaseType::getDescription, this::completeScenario)
				.build());
	}
}
