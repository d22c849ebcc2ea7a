package ru.vallera.pos.barcodescanner;

import ru.vallera.pos.catalog.ProductEntity;

/**
 * Listens to scans that do not add a position: an unknown barcode, a scan outside a check.
 */
public interface BarcodeScannerOperationsListener {

	void eventNotFoundBarcode(String barcode);

	void eventScanOutCheck(ProductEntity product);
}
