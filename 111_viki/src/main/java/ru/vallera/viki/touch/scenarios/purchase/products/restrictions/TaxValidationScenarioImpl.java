/*
 * Checks that the fiscal printer supports a product's tax rate. When no product is given, it
 * checks every position in the open check, or an empty list when there is none. Taxes with small
 * ids pass at once; higher ids pass only if the printer info reports them compatible. Otherwise a
 * dialog is shown under a barcode block. Its update button is offered only for VikiPrint models
 * while the update scenario is available, and it runs a forced settings update and then validates
 * again.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.TaxValidationScenario;
import ru.vallera.viki.core.scenarios.settings.update.UpdateSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class TaxValidationScenarioImpl implements TaxValidationScenario {
	
	private FiscalPrinter fp;
	private CheckService cs;
	@UI private DialogManager dialogManager;
	@Use private UpdateSettingsScenario updateSettingsScenario;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
	}
	
	@Override
	public void executeSynced(ProductEntity product) {
		if (product != null) {
			doValidate(product);
		} else {
			doValidate(
					Optional.ofNullable(cs.getCheck())
							.map(PurchaseEntity::getPositions)
							.orElse(Collections.emptyList())
			);
		}
	}
	
	
	/**
	 * Passes when no position has a tax id above 5. Otherwise it fails only if some position is
	 * incompatible. For example, ids 1 and 7 with 7 supported by the printer complete true.
	 */
	private void doValidate(List<PositionEntity> positions) {
		if (positions.stream().noneMatch(p -> p.getTax().getId() > 5)) {
			completeScenario(true);
		} else if (positions.stream().anyMatch(p -> !fp.getInfo().isTaxCompatible(p.getTax()))) {
			showNeedUpdate(
					"новыми ставками НДС"
					, fp.getInfo().getFiscalModel().isVikiPrint() && updateSettingsScenario.isAvailableNow().isAvailable() ? () -> doUpdate(positions) : null
			);
		} else {
			completeScenario(true);
		}
	}
	
	/**
	 * Uses the product's tax description as the dialog hint, where the list version uses a generic
	 * phrase.
	 */
	private void doValidate(ProductEntity product) {
		if (product.getTax().getId() < 6) {
			completeScenario(true);
		} else if (!fp.getInfo().isTaxCompatible(product.getTax())) {
			showNeedUpdate(
					product.getTax().getDescription()
					, fp.getInfo().getFiscalModel().isVikiPrint() && updateSettingsScenario.isAvailableNow().isAvailable() ? () -> doUpdate(product) : null
			);
		} else {
			completeScenario(true);
		}
	}
	
	/**
	 * Revalidates the same input after the forced update, so the dialog appears again if the tax
	 * is still unsupported.
	 */
	private void doUpdate(ProductEntity product) {
		updateSettingsScenario.runWith(true);
		doValidate(product);
	}
	
	private void doUpdate(List<PositionEntity> positions) {
		updateSettingsScenario.runWith(true);
		doValidate(positions);
	}
	
	/**
	 * The dialog style is WARNING when an update is offered and ALERT otherwise. The update action
	 * is wrapped by the block's releaseAfter, while cancelling only completes the scenario with
	 * false.
	 */
	private void showNeedUpdate(String hint, Runnable onResolve) {
		EventManager.BarcodeEventBlock barcodeBlock = EventManager.acquireBarcodeEventBlock("TAX_FIRMWARE_DECISION_REQUIRED");
		dialogManager.showDialog(
				DialogsPurchase.alertNotSupportNewTax(
						onResolve != null ? DialogStyle.WARNING : DialogStyle.ALERT,
						V.L("Purchase.AddPosition.TaxValidation.WrongFirmware", hint),
						V.L("Purchase.AddPosition.TaxValidation.WrongFirmware.Update"),
						DialogImage.PRINTER,
						V.L("Common.Buttons.Update"),
						() -> completeScenario(false),
						onResolve != null ? barcodeBlock.releaseAfter(onResolve) : null
				)
		);
	}
}
