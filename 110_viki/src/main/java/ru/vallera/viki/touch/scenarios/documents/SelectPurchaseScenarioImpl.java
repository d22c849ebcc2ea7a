/*
 * Shows a select box of purchases and completes with the purchase the operator taps. Closing it
 * with the cancel button completes with no result. Each purchase becomes a runnable item whose
 * action completes with that purchase. Deferred purchases get a title from their number and final
 * sum; others get the fiscal document number, fiscal sign and sum. Both kinds share a description
 * of number, commit time and shift number.
 */
package ru.vallera.viki.touch.scenarios.documents;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.viki.core.scenarios.documents.SelectPurchaseScenario;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;

public class SelectPurchaseScenarioImpl implements SelectPurchaseScenario {
	
	@UI
	private DialogManager dialogManager;
	
	@Override
	public void executeSynced(List<PurchaseEntity> purchases) {
		// The scenario completes only from an item action or the close action, not here.
		dialogManager.showSelectBox(createDialog(purchases));
	}
	
	private SelectBoxEntity<RunnableSettingsItem> createDialog(List<PurchaseEntity> purchases) {
		// Items keep the order of the incoming list, so the caller's sorting is what the operator
		// sees.
		return new SelectBoxEntity<>(purchases.stream().map(this::mapToItem).collect(Collectors.toList()), new SelectBoxInfo(V.L("Purchase.RefundByCheck.SelectCheck")))
				.setCloseAction(new DialogServerAction(this::completeScenarioVoidResult, V.L("Common.Buttons.Cancel")));
	}
	
	private RunnableSettingsItem mapToItem(PurchaseEntity purchase) {
		// isDeferred alone decides which title format an item gets.
		return purchase.isDeferred() ? mapToDeferredItem(purchase) : mapToPurchaseItem(purchase);
	}
	
	private RunnableSettingsItem mapToPurchaseItem(PurchaseEntity purchase) {
		// The commit time is formatted with Pattern.DDMMYYYY_HHmm_dots_colon, and the sum with
		// CurrencyUtil.formatSum on getCheckSumEndBigDecimal.
		return new RunnableSettingsItem(
				V.L("Purchase.RefundByCheck.CheckTitle", purchase.getFiscalDocumentNumber(), purchase.getFiscalDocumentSign(), CurrencyUtil.formatSum(purchase.getCheckSumEndBigDecimal())),
				V.L("Purchase.RefundByCheck.CheckDescription", purchase.getNumber(), Pattern.DDMMYYYY_HHmm_dots_colon.formatter().format(purchase.getLocalDateTimeCommit()), purchase.getShift().getNumShift()),
				() -> completeScenario(purchase)
		);
	}
	
	private RunnableSettingsItem mapToDeferredItem(PurchaseEntity purchase) {
		// The description matches a regular purchase item; only the title key and its arguments
		// differ.
		return new RunnableSettingsItem(
				V.L("Purchase.RefundByCheck.DeferredTitle", purchase.getNumber(), CurrencyUtil.formatSum(purchase.getCheckSumEndBigDecimal())),
				V.L("Purchase.RefundByCheck.DeferredDescription", purchase.getNumber(), Pattern.DDMMYYYY_HHmm_dots_colon.formatter().format(purchase.getLocalDateTimeCommit()), purchase.getShift().getNumShift()),
				() -> completeScenario(purchase)
		);
	}
}
