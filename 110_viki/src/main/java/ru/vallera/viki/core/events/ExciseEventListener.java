/*
 * Excise barcode listener; the keyboard-flag overload ignores the flag and delegates to the
 * one-argument handler.
 */
package ru.vallera.viki.core.events;

public interface ExciseEventListener {
	void onExciseBarcode(String barcode);

	default void onExciseBarcode(String barcode, boolean fromKeyboard) {
		onExciseBarcode(barcode);
	}
}
