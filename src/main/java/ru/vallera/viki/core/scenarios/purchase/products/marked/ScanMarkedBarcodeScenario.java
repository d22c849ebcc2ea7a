package ru.vallera.viki.core.scenarios.purchase.products.marked;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.NotExciseEventListener;
import ru.vallera.viki.product.ProductHandler;

public interface ScanMarkedBarcodeScenario extends UIScenario<ProductHandler, ProductEntity>, MarkedBarcodeEventListener, NotExciseEventListener {

	/**
	 * Whether a marking code is being checked now.
	 */
	boolean isBarcodeCheckInProgress();

	/**
	 * Takes the check for this code; false when another check holds it.
	 */
	boolean tryReserveBarcodeCheck(String barcode);

	void releaseBarcodeCheckReservation(String barcode);
}
