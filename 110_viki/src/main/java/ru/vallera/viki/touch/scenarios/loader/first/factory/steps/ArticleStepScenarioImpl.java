/*
 * Collects the product article and the factory number from barcodes that reach the
 * unhandled-barcode listener. Each value is written into the step result as it arrives, and the
 * header is refreshed. The scenario completes with that result once both are known, in whichever
 * order they were scanned.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.pos.start.VikiProduct;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.scenarios.loader.first.factory.ArticleStepScenario;
import ru.vallera.viki.touch.scenarios.loader.first.factory.CommonFactory;

public class ArticleStepScenarioImpl implements ArticleStepScenario, UnhandledBarcodeEventListener, CommonFactory {
	/**
	 * UNKNOWN marks that no applicable article has been scanned yet.
	 */
	private VikiProduct product = VikiProduct.UNKNOWN;
	private String factoryNumber;
	private StepResult params;

	@Override
	public void executeSynced(StepResult params) {
		this.params = params;
		updateHead();
	}

	@Override
	public String getHeaderTitle() {
		return params.getFullDeviceString();
	}

	@Override
	public void onUnhandledBarcode(String barcode) {
		// A product that does not fit this device is ignored, and any earlier choice stays.
		if (barcode.length() == 13) { // Артикул
			VikiProduct product = VikiProduct.getProductByBarcode(barcode);
			if (product.isApplicableForDevice(params.getDeviceInfo().getVikiDevice())) {
				this.product = product;
			}
		} else if (barcode.length() == 6 || barcode.length() == 10) { // Заводской номер
			factoryNumber = barcode;
		}
		completeIfReady();
	}

	private void completeIfReady() {
		if (product != VikiProduct.UNKNOWN) {
			params.setProduct(product);
			updateHead();
		}
		if (factoryNumber != null) {
			params.setFactoryNumber(factoryNumber);
			updateHead();
		}
		if (product != VikiProduct.UNKNOWN && factoryNumber != null) {
			completeScenario(params);
		}
	}
}
