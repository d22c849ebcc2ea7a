/*
 * Barcode listener; the text overload drops the barcode and calls the no-argument handler.
 */
package ru.vallera.viki.core.events;

public interface BarcodeEventListener {
	void eventBarcode();

	default void eventBarcode(String barcode) {
		eventBarcode();
	}
}
