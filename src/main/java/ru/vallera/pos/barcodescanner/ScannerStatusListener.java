package ru.vallera.pos.barcodescanner;

import ru.cynelin.scanner.ScannerSearchStatus;

/**
 * A scenario that follows the barcode scanner search state (EventManager.eventBarcodeStatus).
 */
public interface ScannerStatusListener {
	void onChangeScannerStatus(ScannerSearchStatus status);
}
