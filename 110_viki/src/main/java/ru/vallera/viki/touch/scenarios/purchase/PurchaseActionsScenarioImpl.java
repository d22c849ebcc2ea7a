/*
 * Shows a dialog of toggles for the manual purchase advertising actions offered by the loyalty
 * service and, on save, rebuilds the purchase's manual actions from the toggled set.
 * prepareManualActions builds the toggles and also fills the manualActions and selectedActions
 * fields. Each toggle's change callback edits selectedActions, and onSave later reads both fields,
 * so they hold the state of the dialog being shown. Cancel and a successful save both complete the
 * scenario with no result.
 */
package ru.vallera.viki.touch.scenarios.purchase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.ManualPurchaseAdvertisingActionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.start.loyal.ManualAction;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.PurchaseActionsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardToggle;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;

public class PurchaseActionsScenarioImpl implements PurchaseActionsScenario {

	private StartLoyalService startLoyalService;
	private CheckService checkService;

	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;
	@Use
	private CalculateDiscountsScenario calculateDiscounts;

	/**
	 * Candidates offered in the current dialog; updateManualActions looks the selected GUIDs up
	 * here.
	 */
	private List<ManualAction> manualActions;
	/**
	 * GUIDs currently toggled on, seeded from the purchase's applied actions and changed by the
	 * toggle callbacks.
	 */
	private HashSet<String> selectedActions;

	private CardInputDialogEntity dialog;

	@Override
	public void init() {
		// Both services are assigned inside callbacks given to the bundle manager, not directly by
		// init.
		VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, bean -> startLoyalService = bean);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, bean -> checkService = bean);
	}

	@Override
	public void executeSynced(PurchaseEntity purchase) {
		// A null purchase, or an empty candidate list, finishes at once without showing a dialog.
		if (purchase == null) {
			completeScenarioVoidResult();
			return;
		}

		List<CardToggle> toggles = prepareManualActions(purchase);
		if (toggles.isEmpty()) {
			completeScenarioVoidResult();
			return;
		}

		dialog = new CardInputDialogEntity(new CardInputDialogInfo().setHeader(V.L("Purchase.Discounts")));
		dialog.setItems(toggles);
		dialog.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult));
		dialog.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save")), () -> onSave(purchase), false));

		dialogManager.showDialog(dialog);
	}

	private void onSave(PurchaseEntity purchase) {

		// If the toggles fail validation, nothing is changed and the scenario is not completed.
		if (!CardValidator.valid(dialog.getItems())) {
			return;
		}

		// Discounts are recalculated first; the manual actions are then rebuilt from the selection
		// before completing.
		calculateDiscounts.runWith(false);
		updateManualActions(purchase);
		completeScenarioVoidResult();
	}

	private void updateManualActions(PurchaseEntity purchase) {

		checkService.clearPurchaseManualActions(purchase);

		// For each selected GUID, only the first matching candidate is converted and added, and a
		// GUID with no candidate is skipped. Because selectedActions is a set, each GUID is added
		// at most once.
		selectedActions.forEach(guid ->
				manualActions.stream()
						.filter(manualAction -> guid.equals(manualAction.getActionGuid()))
						.findFirst()
						.ifPresent(action -> purchase.getManualAdvertisingActions().add(action.convertToPurchaseAction())));


		// Every action in the list gets its back-reference to this purchase, including the ones
		// just added.
		purchase.getManualAdvertisingActions().forEach(action -> action.setPurchase(purchase));

		purchaseManager.setPurchaseActions(purchase.getManualActions());
	}

	private List<CardToggle> prepareManualActions(PurchaseEntity purchase) {
		// A null list of applied actions counts as empty, so every toggle then starts off.
		List<String> appliedGuids = Optional.ofNullable(purchase.getManualAdvertisingActions())
				.orElse(Collections.emptyList()).stream()
				.map(ManualAdvertisingActionEntity::getActionGuid)
				.collect(Collectors.toList()
				);

		// Only actions whose underlying entity is a ManualPurchaseAdvertisingActionEntity are
		// offered.
		manualActions = startLoyalService.getManualActions().stream()
				.filter(item -> item.getAction() instanceof ManualPurchaseAdvertisingActionEntity)
				.collect(Collectors.toList()
				);

		selectedActions = new HashSet<>(appliedGuids);

		// выбор списка ручных акций
		return manualActions.stream()
				.map(action -> {
					// Example: with applied {A} and candidates A and B, toggle A starts on and B
					// off; switching B on makes selectedActions {A, B}.
					CardToggle act = new CardToggle(action.getNameForList())
							.init(appliedGuids.contains(action.getActionGuid()));
					act.setOnChangeValue(selected -> {
						if (selected) {
							selectedActions.add(action.getActionGuid());
						} else {
							selectedActions.remove(action.getActionGuid());
						}
					});
					return act;
				})
				.collect(Collectors.toList()
				);
	}
}
