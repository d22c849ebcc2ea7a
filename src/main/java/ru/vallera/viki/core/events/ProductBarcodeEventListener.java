package ru.vallera.viki.core.events;

import ru.vallera.pos.catalog.ProductEntity;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface ProductBarcodeEventListener {
	void onProductFoundByBarcode(ProductEntity product);
}
