/*
 * Lets the cashier pick a settlement type for the current check from a select box, asks for a sum
 * when the chosen type is partial, then stores the choice through the check service and refreshes
 * the sale screen. executeSynced loads the check into the purchase field, which the later
 * callbacks all read, so it must run first, after init has received the CheckService. Cancelling
 * either dialog completes the scenario with no result.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import java.util.stream.Collectors;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.viki.core.scenarios.purchase.products.ChangeSettlementTypeScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;

public class ChangeSettlementTypeScenarioImpl implements ChangeSettlementTypeScenario
{
	private CheckService checkService;
	private PurchaseEntity purchase;

	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;

	@Override
	public void init()
	{
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
	}

	@Override
	public void executeSynced()
	{
		purchase = checkService.getCheck();

		// Each purchase type becomes one radio item, and the item equal to the check's current
		// type is preselected. The confirm handler casts the item id back to SettlementType
		// because makeSelectElement stores the type itself as the id.
		SelectBoxEntity<RadioSettingsItem<SettlementType>> entity = new SelectBoxEntity<RadioSettingsItem<SettlementType>>(
				SettlementType.purchaseTypes().stream()
						.map(t -> makeSelectElement(t, t == purchase.getSettlementType()))
						.collect(Collectors.toList()),
				new SelectBoxInfo("Способ расчета"),
				V.L("Common.Buttons.Edit"))
				.setCloseAction(new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Cancel")),
						this::completeScenarioVoidResult
				))
				.setConfirmConsumer(item -> onSelectType((SettlementType) item.getId()));
		dialogManager.showSelectBox(entity);
	}

	private void onSelectType(SettlementType type)
	{
		// Only partial types need a sum from the cashier; every other type is stored with a sum of
		// 0.
		if (type.isPartial()) {
			sumRequest(type);
		} else {
			updateAndComplete(type, 0L);
		}
	}

	private void sumRequest(SettlementType type)
	{
		// The upper limit is what remains after prepayment: total 1000 and prepayment 300 give a
		// maximum of 700. The input is prefilled with the stored sum only when the cashier picks
		// the check's current type again, otherwise with 0.
		long maxSum = purchase.getTotalSum() - purchase.getPrepaymentSum();
		dialogManager.showInputDialog(DialogsPurchase.inputSum(type.getSumDescription(),
				type == purchase.getSettlementType() ? purchase.getSettlementSum() : 0L,
				maxSum, "Превышает сумму чека", sum -> updateAndComplete(type, sum), this::completeScenarioVoidResult));
	}

	private void updateAndComplete(SettlementType type, Long sum)
	{
		// The subtotal is rebuilt from the purchase after the update. The discounts flag is true
		// only while the entry is in the DISCOUNT state. The scenario completes with the type read
		// back from the check, not with the argument.
		checkService.updateSettlementType(type, sum);
		purchaseManager.updateSubtotal(UIMapper.toPurchaseSubtotal(purchase));
		purchaseManager.setDiscountsCalculated(
				checkService.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
		completeScenario(purchase.getSettlementType());
	}

	private RadioSettingsItem<SettlementType> makeSelectElement(SettlementType type, boolean isSelected)
	{
		// fixed-sum types are unavailable once a prepayment has been made
		boolean isAvailable = !type.isFixedSum() || purchase.getPrepaymentSum() == 0;

		// Forbidden text is set only for unavailable items and is null otherwise. The enabled flag
		// then mirrors the same availability.
		var result = new RadioSettingsItem<SettlementType>(
				type.getDescription(),
				isAvailable ? null : type.getForbiddenText(),
				type,
				isSelected);

		result.getEnabled().set(isAvailable);

		return result;
	}
}
