package ru.vallera.viki.core.events;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface ValidBarcodeEventListener {
	void eventValidBarcode(String barcode);
}
