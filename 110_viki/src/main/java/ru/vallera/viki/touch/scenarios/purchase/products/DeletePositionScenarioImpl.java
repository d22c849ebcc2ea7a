/*
 * Deletes one position from the current check when the sale screen asks, then updates the screen.
 * It finds the position by id in the check. Spirits or marked positions that carry excise data
 * first go through a scenario that returns the actual item; if that item is a different spirits
 * position, the two positions' excise marks are swapped. The tech process then deletes the
 * position. Every path ends in completeScenarioVoidResult, either directly or through a dialog
 * callback, including a missing check, an unknown id and a cancelled excise step.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.products.DeletePositionScenario;
import ru.vallera.viki.core.scenarios.purchase.products.egais.GetExciseItemOnDeleteScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.document.PurchaseItemData;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;

public class DeletePositionScenarioImpl implements DeletePositionScenario, IdleEventListener
{
	private static final Logger log = LoggerFactory.getLogger(DeletePositionScenarioImpl.class);

	@Use
	private GetExciseItemOnDeleteScenario getExciseItemOnDeleteScenario;
	@Use
	private CalculateDiscountsScenario calculateDiscounts;
	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;

	private TechProcessInterface tpi;
	private CheckService cs;

	@Override
	public void init()
	{
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tpi = it);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
	}

	@Override
	public void executeSynced(PurchaseItemData purchaseItem)
	{
		log.debug("Get purchase and position");
		PurchaseEntity purchase = cs.getCheck();
		if (purchase == null) {
			completeScenarioVoidResult();
			return;
		}

		// Discount calculation runs before the lookup, so the search sees the check as that
		// scenario leaves it.
		calculateDiscounts.runWith(false);

		// The first position whose id equals the item's id is taken; no match gives null.
		PositionEntity foundPosition = purchase.getPositions().stream()
				.filter(p -> purchaseItem.getId().equals(p.getId()))
				.findFirst()
				.orElse(null);
		if (foundPosition == null) {
			completeScenarioVoidResult();
			return;
		}

		// excise positions need the actual scanned item before deletion
		if ((foundPosition instanceof PositionSpiritsEntity || foundPosition.isMarked())
				&& (foundPosition.isExcise() || StringUtils.isNotEmpty(foundPosition.getExciseBarcode()))) {
			// An empty result means no actual item was obtained, so the scenario ends and nothing
			// is deleted.
			Optional<PositionEntity> actualPositionOptional = getExciseItemOnDeleteScenario.runWith(foundPosition);
			if (!actualPositionOptional.isPresent()) {
				completeScenarioVoidResult();
				return;
			}

			PositionEntity actualPosition = actualPositionOptional.get();
			// The swap happens only when both are spirits positions with different ids.
			// foundPosition, not actualPosition, is the one deleted below.
			if (foundPosition instanceof PositionSpiritsEntity && actualPosition instanceof PositionSpiritsEntity
					&& !foundPosition.getId().equals(actualPosition.getId())) {
				cs.swapExciseMarks((PositionSpiritsEntity) foundPosition, (PositionSpiritsEntity) actualPosition);
			}
		}

		try {
			tpi.deletePosition(foundPosition);
			// If the deletion left no check, for example after removing the last position, the
			// screen completes the purchase. Otherwise only that row is removed and the subtotal
			// is refreshed from the same purchase object.
			if (cs.checkIsAbsent()) {
				purchaseManager.doPurchaseComplete();
			} else {
				purchaseManager.delete(foundPosition.getId(), UIMapper.toPurchaseSubtotal(purchase));
				purchaseManager.setDiscountsCalculated(
						cs.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
			}
			completeScenarioVoidResult();
		} catch (CashException e) {
			log.error("", e);
			dialogManager.showDialog(DialogsPurchase
					.alertErrorOnDeletePosition(e.getMessage(), this::completeScenarioVoidResult));
		}
	}
}
