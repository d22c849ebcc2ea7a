/*
 * Asks for the excise stamp of a product being added to the check and returns the accepted
 * barcode. executeSynced stores the product and the refund flag. It then either validates a
 * barcode already on the product or shows a prompt, and later scans arrive through onExciseBarcode
 * or onIsNotExciseBarcode. A stamp is refused if the check already holds it or if isAllowExcise
 * rejects it. With validation on, it is also refused when its alcohol code differs from the
 * product's. Each refusal and the prompt's close go through checkPurchaseAndComplete.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.egais;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.purchase.products.egais.ScanExciseBarcodeScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.product.ProductHandler;

public class ScanExciseBarcodeScenarioImpl implements ScanExciseBarcodeScenario {
	@UI
	private DialogManager dialogManager;
	@UI
	private PurchaseManager purchaseManager;
	private EgaisBridge egais;
	private ProductEntity product;
	private CheckService checkService;
	/**
	 * Passed both to isAllowExcise and to the other-purchase alert, so that check depends on
	 * whether this is a sale or a refund.
	 */
	private boolean isRefund;
	private AlcoholSettings alcoholSettings;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, service -> checkService = service);
		alcoholSettings = SettingsManager.getSettings(AlcoholSettings.class);
	}
	
	@Override
	public void executeSynced(ProductHandler productHandler) {
		product = productHandler.getProduct();
		isRefund = productHandler.isRefund();
		// A barcode already carried by the product is validated at once, without any prompt.
		if (product.getExciseBarcode() != null) {
			onExciseBarcode(product.getExciseBarcode());
		} else {
			dialogManager.showDialog(DialogsPurchase.warnRequiredExcise(product.getName(), product.getDiscriminator(), this::checkPurchaseAndComplete));
		}
	}
	
	@Override
	public void onExciseBarcode(String barcode) {
		if (egais.isExciseExistsInPurchase(checkService.getCheck(), barcode)) {
			dialogManager.showDialog(DialogsPurchase.alertExciseAlreadyScan(
					product.getName(), product.getDiscriminator(), this::checkPurchaseAndComplete
			));
			
		} else if (!checkService.isAllowExcise(barcode, isRefund)) {
			dialogManager.showDialog(DialogsPurchase.alertExciseAlreadyScanInOtherPurchase(product.getName(), isRefund, this::checkPurchaseAndComplete));
		} else {
			// The cast requires the product to be a ProductSpiritsEntity; any other type throws
			// ClassCastException here.
			ProductSpiritsEntity alcohol = (ProductSpiritsEntity) product;
			if (alcoholSettings.isValidateExciseInCheck() && alcohol.getAlcCode() != null) {
				String alcoCode = egais.extractAlcoCode(barcode);
				// A null extracted code is not treated as a mismatch. Only a differing non-null
				// code is rejected.
				if (alcoCode != null && !alcoCode.equals(alcohol.getAlcCode())) {
					dialogManager.showDialog(DialogsPurchase.alertExciseNotMatchItem(product.getName(), product.getDiscriminator(), this::checkPurchaseAndComplete));
					return;
				}
			}
			completeScenario(barcode);
		}
	}
	
	@Override
	public void onIsNotExciseBarcode(String barcode) {
		dialogManager.showDialog(DialogsPurchase.alertExciseNotExciseBarcode(product.getName(), product.getDiscriminator(), this::checkPurchaseAndComplete));
	}
	
	/**
	 * Every refusal and the prompt's close end here. When checkService reports the check absent,
	 * doPurchaseComplete runs before the scenario ends with no result.
	 */
	private void checkPurchaseAndComplete() {
		if (checkService.checkIsAbsent()) {
			purchaseManager.doPurchaseComplete();
		}
		completeScenarioVoidResult();
	}
}
