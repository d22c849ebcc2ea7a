/*
 * Collects excise stamps for a refund made against an earlier sale. executeSynced counts the
 * stamped positions of the sale, then scanNextPosition prompts for the first registrable refund
 * position still lacking a stamp. Each scanned stamp must be new to the refund and present in the
 * sale. It is then copied onto the refund position with the same number, and the prompt repeats.
 * The loop returns the purchase when no unstamped position is left or through the dialog's second
 * callback. It ends with no result on cancel or on any error alert.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.egais;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionShoesEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PositionTobaccoEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExciseBottleEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.scenarios.purchase.products.egais.ScanExciseBarcodeOnRefundScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.ParsedExciseBarcode;

public class ScanExciseBarcodeOnRefundScenarioImpl implements ScanExciseBarcodeOnRefundScenario {
	/**
	 * The refund being filled in. Its getSalePurchase is the original sale that is searched for
	 * stamps.
	 */
	private PurchaseEntity purchase;
	private TechProcessInterface techProcess;
	private EgaisBridge egais;
	private EdoSettings edoSettings;
	@UI
	private DialogManager dialogManager;
	/**
	 * Counts sale positions with a non-blank excise barcode. It is fixed at the start and serves
	 * as the denominator of the progress text.
	 */
	private long totalExcises;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, t -> techProcess = t);
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
	}
	
	@Override
	public void executeSynced(PurchaseEntity purchase) {
		if (purchase == null || purchase.getSalePurchase() == null) {
			completeScenarioVoidResult();
		} else {
			this.purchase = purchase;
			// All sale positions are counted here, not only the registrable ones.
			this.totalExcises = getExcisesCount(purchase.getSalePurchase().getPositions().stream());
			// A sale without stamps needs no scanning, so the refund is returned at once.
			if (totalExcises > 0) {
				scanNextPosition();
			} else {
				completeScenario(purchase);
			}
		}
	}
	
	private void scanNextPosition() {
		// Because each accepted stamp fills a blank, this lookup moves to the next registrable
		// position on every round.
		PositionEntity position = findExcisePosition(purchase, pos -> StringUtils.isBlank(pos.getExciseBarcode()));
		if (position != null) {
			dialogManager.showDialog(DialogsPurchase.warnRequiredExcise(
					position.getName(), position.getProductType(), V.L("Purchase.RefundByCheck.ScanInfo",
							getExcisesCount(purchase.getPositions().stream()),
							totalExcises),
					this::completeScenarioVoidResult,
					() -> completeScenario(purchase)));
		} else {
			completeScenario(purchase);
		}
	}
	
	private long getExcisesCount(Stream<PositionEntity> positionsStream) {
		// Counts positions of any type whose excise barcode is not blank.
		return positionsStream.filter(pos -> StringUtils.isNotBlank(pos.getExciseBarcode())).count();
	}
	
	@Override
	public void onExciseBarcode(String barcode) {
		// A stamp already present in the refund ends the whole scenario through its alert, not
		// just the current scan.
		PositionEntity alreadyScan = findExcisePosition(purchase, pos -> StringUtils.equals(barcode, pos.getExciseBarcode()));
		if (alreadyScan != null) {
			dialogManager.showDialog(DialogsPurchase.alertExciseAlreadyScan(
					alreadyScan.getName(), alreadyScan.getProductType(), this::completeScenarioVoidResult
			));
		} else {
			// Only registrable sale positions are searched for the stamp.
			PositionEntity salePosition = findExcisePosition(purchase.getSalePurchase(), pos -> StringUtils.equals(pos.getExciseBarcode(), barcode));
			if (salePosition == null) {
				dialogManager.showDialog(DialogsPurchase.alertExciseNotInSalePurchase(this::completeScenarioVoidResult));
			} else {
				// Refund and sale positions are paired by getNumber. If no registrable refund
				// position has that number, nothing is written and the prompt simply repeats.
				findExcisePositionOptional(purchase, pos -> pos.getNumber().equals(salePosition.getNumber()))
						.ifPresent(pos -> setBottle(pos, barcode));
				scanNextPosition();
			}
		}
	}
	
	@Override
	public void onMarkedBarcode(String barcode) {
		// Marked codes are normalised and then handled exactly like excise barcodes.
		onExciseBarcode(ParsedExciseBarcode.transformBarcode(barcode));
	}

	private PositionEntity findExcisePosition(PurchaseEntity purchase, Predicate<PositionEntity> filter) {
		return findExcisePositionOptional(purchase, filter).orElse(null);
	}
	
	private Optional<PositionEntity> findExcisePositionOptional(PurchaseEntity purchase, Predicate<PositionEntity> filter) {
		// A null purchase yields an empty result. A position is registrable when it is a spirits
		// excise position with EGAIS sale registration on, or a tobacco or shoes position with its
		// own flag on. Otherwise it is registrable only if its product is marked and other
		// registration is on.
		return purchase == null
				? Optional.empty()
				: purchase.getPositions().stream().filter(pos -> {
							if (pos instanceof PositionSpiritsEntity && pos.isExcise() && egais.isUseSaleRegistration()) return true;
							if (pos instanceof PositionTobaccoEntity && edoSettings.isUseTobaccoRegistration()) return true;
							if (pos instanceof PositionShoesEntity && edoSettings.isUseShoesRegistration()) return true;
							// A position without a product counts as unmarked.
							return Optional.ofNullable(pos.getProduct()).map(ProductEntity::isMarked).orElse(false) && edoSettings.isUseOtherRegistration();
						})
								  .filter(filter)
								  .findFirst();
	}
	
	private void setBottle(PositionEntity position, String excise) {
		try {
			// The bottle list of a spirits position is replaced by one bottle. That bottle is
			// built from the position's item, barcode, start price and volume plus the new stamp.
			if (position instanceof PositionSpiritsEntity) {
				PositionSpiritsEntity alcohol = (PositionSpiritsEntity) position;
				PurchaseExciseBottleEntity bottle = new PurchaseExciseBottleEntity();
				bottle.setItem(alcohol.getItem());
				bottle.setBarcode(alcohol.getBarCode());
				bottle.setExciseBarcode(excise);
				bottle.setPrice(alcohol.getPriceStart());
				bottle.setVolume(alcohol.getVolume());
				alcohol.setBottles(new ArrayList<>(Collections.singletonList(bottle)));
			}
			// For every position type, the stamp is recorded on the position and then passed to
			// techProcess.changePosition.
			position.setExciseBarcode(excise);
			techProcess.changePosition(position);
		} catch (Exception e) {
		}
	}
}
