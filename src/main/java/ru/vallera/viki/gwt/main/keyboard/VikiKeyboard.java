/*
 * Holds one listener for each keyboard event and calls it when the matching fire method runs;
 * KeySequenceFactory is what fires them from browser input. Registering and firing may happen in
 * either order.
 */
package ru.vallera.viki.gwt.main.keyboard;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import ru.vallera.pos.key.Key;

/**
 * What the keyboard of the cash gives the program: barcodes and magnetic cards read by a
 * keyboard-wedge reader, single keys, copy and paste.
 */
public class VikiKeyboard {

	/**
	 * Each listener starts as a no-op, so a fire before its listener is registered does nothing
	 * instead of failing.
	 */
	private Consumer<String> barcodeListener = b -> {
	};
	private BiConsumer<String, String> msrListener = (t1, t2) -> {
	};
	private Consumer<Key> rawKeyListener = k -> {
	};
	private Runnable copyListener = () -> {
	};
	private Runnable pasteListener = () -> {
	};

	/**
	 * Each on-method replaces the previous listener; only one listener per event is held.
	 */
	public void onBarcode(Consumer<String> listener) {
		barcodeListener = listener;
	}

	public void onMSR(BiConsumer<String, String> listener) {
		msrListener = listener;
	}

	public void onRawKey(Consumer<Key> listener) {
		rawKeyListener = listener;
	}

	public void onCopy(Runnable listener) {
		copyListener = listener;
	}

	public void onPaste(Runnable listener) {
		pasteListener = listener;
	}

	public void fireBarcode(String barcode) {
		barcodeListener.accept(barcode);
	}

	public void fireMSR(String track1, String track2) {
		msrListener.accept(track1, track2);
	}

	public void fireRawKey(Key key) {
		rawKeyListener.accept(key);
	}

	public void fireCopy() {
		copyListener.run();
	}

	public void firePaste() {
		pasteListener.run();
	}
}
