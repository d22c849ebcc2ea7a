/*
 * Asks for confirmation before selling a product taxed at 20% VAT when the fiscal printer's
 * license 1 is inactive. executeSynced stores the product and completes true at once if
 * confirmation was already given, the tax is neither NDS_20 nor NDS_20_CALCULATED, or the license
 * is active. Otherwise it blocks barcodes and shows a dialog whose two callbacks finish the
 * scenario.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.restrictions;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.Tax20ValidationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.cynelin.start.catalog.Tax;

public class Tax20ValidationScenarioImpl implements Tax20ValidationScenario {
	
	@UI private PurchaseManager purchaseManager;
	@UI private DialogManager dialogManager;
	private FiscalPrinter fp;
	private TechProcessEvents tpe;
	private ProductEntity product;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> {
			fp = obj;
		});
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> tpe = it);
	}
	
	@Override
	public void executeSynced(ProductEntity product) {
		this.product = product;
		if (purchaseManager.isTax20Confirmed()) {
			completeTrue();
		} else if (!(product.getTax() == Tax.NDS_20 || product.getTax() == Tax.NDS_20_CALCULATED)) {
			completeTrue();
		} else if (fp.getLicenseState(1).isActive()) {
			completeTrue();
		} else {
			EventManager.blockBarcodeEvents("TAX_CONFIRMATION_REQUIRED");
			dialogManager.showDialog(DialogsPurchase.alertTax20Inactive(this::completeFalse, this::completeTrue));
		}
	}
	
	/**
	 * Reports the stored product as a refused sale before completing false.
	 */
	private void completeFalse() {
		tpe.eventAttemptSaleDeniedGoods(product);
		completeScenario(false);
	}
	
	/**
	 * Sets the confirmed flag on the automatic paths too, so once any product passes here, later
	 * 20% products skip the license check.
	 */
	private void completeTrue() {
		purchaseManager.setTax20Confirmed(true);
		completeScenario(true);
	}
}
