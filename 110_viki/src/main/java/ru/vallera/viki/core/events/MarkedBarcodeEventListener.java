/*
 * Marked barcode listener whose overloads all funnel into the string handler, dropping the
 * keyboard flag and unwrapping the parsed barcode text.
 */
package ru.vallera.viki.core.events;

import ru.cynelin.edo.ParsedExciseBarcode;

public interface MarkedBarcodeEventListener {
	void onMarkedBarcode(String barcode);

	default void onMarkedBarcode(ParsedExciseBarcode barcode) {
		onMarkedBarcode(barcode.getBarcode());
	}

	default void onMarkedBarcode(ParsedExciseBarcode barcode, boolean fromKeyboard) {
		onMarkedBarcode(barcode);
	}
}
