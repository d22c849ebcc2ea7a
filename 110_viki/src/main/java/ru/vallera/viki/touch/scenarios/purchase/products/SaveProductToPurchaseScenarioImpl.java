/*
 * Adds a product to the current check. It maps the product to a position, runs the
 * operation-availability check, makes sure a check exists (creating a return or tare-opening check
 * when there is none), runs discount calculation, inserts the position through the tech process
 * and then refreshes the purchase screen. Any failure inside the try block removes a check left
 * empty and rethrows as ScenarioException. tpi and cs are filled asynchronously by init.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.CalculateDiscountsScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ProductToPurchaseParams;
import ru.vallera.viki.core.scenarios.purchase.products.SaveProductToPurchaseScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;

public class SaveProductToPurchaseScenarioImpl implements SaveProductToPurchaseScenario {

	private static final Logger log = LoggerFactory.getLogger(SaveProductToPurchaseScenarioImpl.class);

	private TechProcessInterface tpi;
	private CheckService cs;

	@UI
	private PurchaseManager purchaseManager;
	@Use
	private CalculateDiscountsScenario calculateDiscounts;
	@Use
	private CheckOperationAvailableScenario checkOperationAvailable;

	public SaveProductToPurchaseScenarioImpl() {
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> this.tpi = it);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> this.cs = it);
	}

	@Override
	public void executeWith(ProductToPurchaseParams params) {
		ProductEntity product = params.getProduct();
		// Mapping runs outside the try, so a mapping exception is neither logged nor followed by
		// empty-check cleanup.
		PositionEntity positionEntity = ProductToPositionEntity.map(product, params);
		PurchaseEntity purchase = null;
		try {
			checkOperationAvailable.runWith(true);
			// When no check exists and neither flag is set, this returns null and the creation of
			// the check is left to tpi.addPosition.
			purchase = getOrCreatePurchase(params.isRefund(), params.isTareOpen());
			calculateDiscounts.runWith(false);
			tpi.addPosition(positionEntity, params.getInsertType());
			// The check is re-read after the insert so the UI mapping, the subtotal and the catch
			// block all work on the check as it stands after addPosition.
			purchase = cs.getCheck();
			positionEntity.setPurchase(purchase);
			Position position = UIMapper.mapToUIPosition(positionEntity, purchase.isTareOpening(), purchase.isRefundByCheck());
			purchaseManager.insert(position, true);
			purchaseManager.updateSubtotal(UIMapper.toPurchaseSubtotal(purchase));
			// The discounts-calculated flag is true only while the current purchase entry is in
			// the DISCOUNT state.
			purchaseManager.setDiscountsCalculated(cs.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
		} catch (Exception e) {
			// Cleanup happens only when a check reference was obtained and the check service still
			// holds a check; deletePurchaseIfEmpty leaves a check that already has positions.
			if(purchase != null && cs.checkIsPresent()) {
				cs.deletePurchaseIfEmpty(false);
			}
			log.error("Unable to add position {}", product, e);
			throw ScenarioException.wrap(e);
		}
	}

	/**
	 * An existing check is returned as is, whatever the flags say. Refund takes priority over tare
	 * opening when both are true.
	 */
	private PurchaseEntity getOrCreatePurchase(boolean isRefund, boolean isTareOpening) {
		PurchaseEntity result = cs.getCheck();
		if(result == null) {
			if(isRefund) result = createRefundPurchase();
			else if(isTareOpening) result = createOpenTarePurchase();
        }
		return result;
	}

	/**
	 * Any exception from creating the return check is wrapped here, and the catch in executeWith
	 * then wraps it again through ScenarioException.wrap.
	 */
	private PurchaseEntity createRefundPurchase() {
		try {
			return cs.addCheckReturn();
		} catch (Exception e) {
			throw ScenarioException.wrap(e);
		}
	}

	private PurchaseEntity createOpenTarePurchase() {
		try {
			return cs.addCheckTareOpening();
		} catch (Exception e) {
			throw ScenarioException.wrap(e);
		}
	}

}
