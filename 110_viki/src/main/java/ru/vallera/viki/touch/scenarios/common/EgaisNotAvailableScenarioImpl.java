/*
 * Shows an alert when the UTM is unavailable, with remove, repeat and close choices. Remove
 * deletes the excise spirits positions from the current check and updates the on-screen purchase
 * for each one; repeat and close only end the scenario. Both service fields are set only by the
 * callbacks registered in init, so they stay null until those callbacks have run.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.scenarios.common.EgaisNotAvailableScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;

public class EgaisNotAvailableScenarioImpl implements EgaisNotAvailableScenario {
	private static final Logger log = LoggerFactory.getLogger(EgaisNotAvailableScenarioImpl.class);

	private TechProcessInterface techProcessInterface;

	@UI private DialogManager dialogManager;
	@UI private PurchaseManager purchaseManager;
	private CheckService checkService;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, t -> techProcessInterface = t);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
	}

	@Override
	public void executeSynced() {
		dialogManager.showDialog(
				DialogsPayment.alertUTMNotAvailable(this::onRemove, this::onRepeat, this::completeScenario)
		);
	}

	private void onRepeat() {
		completeScenario();
	}

	/**
	 * Closes the alert and then gathers the matching positions into a new list, so the loop walks
	 * that list rather than the check's own position collection while positions are being deleted.
	 */
	private void onRemove() {

		dialogManager.closeDialog();
		PurchaseEntity purchase = checkService.getCheck();
		// excise spirits positions cannot be sold while the UTM is unavailable
		List<PositionEntity> positionsForDelete = purchase
				.getPositions()
				.stream()
				.filter(next -> next instanceof PositionSpiritsEntity && next.isExcise())
				.collect(Collectors.toList());

		for (PositionEntity p : positionsForDelete) {
			try {
				techProcessInterface.deletePosition(p);
				// The subtotal is built from the purchase object fetched before the loop.
				purchaseManager.delete(p.getId(), UIMapper.toPurchaseSubtotal(purchase));
				// The discount flag is recomputed after every deletion: it is true only while the
				// current purchase entry is in the DISCOUNT state.
				purchaseManager.setDiscountsCalculated(checkService.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
			} catch (CashException e) {
				// A failed deletion is logged and shown in a dialog, but the loop goes on with the
				// remaining positions, and the scenario is still completed after the loop.
				log.error("", e);
				dialogManager.showDialog(
						DialogsPurchase.alertErrorOnDeletePosition(e.getMessage(), this::completeScenario)
				);
			}

		}
		completeScenario();
	}
}
