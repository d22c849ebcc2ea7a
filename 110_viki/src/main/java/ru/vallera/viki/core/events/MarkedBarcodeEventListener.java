package ru.vallera.viki.core.events;

/**
 * Receives a barcode as a string through onMarkedBarcode.
 */
public interface MarkedBarcodeEventListener {
	void onMarkedBarcode(String barcode);
}
