package ru.vallera.viki.gwt.main.keyboard.keys;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.key.Key;
import ru.vallera.viki.gwt.main.keyboard.VikiKeyboard;

/**
 * Turns what the browser sends into keyboard events: single keys go on as they are; a burst of
 * characters is a magnetic card (tracks "%...?" and ";...?") or else a barcode.
 */
public class KeySequenceFactory implements KeyEventHandler {

	private final VikiKeyboard keyboard;

	public KeySequenceFactory(VikiKeyboard keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public void onKeyEvent(Key key) {
		if (key.isDown() && !key.isIgnored()) {
			keyboard.fireRawKey(key);
		}
	}

	@Override
	public void onKeySequence(String keySequence) {
		String sequence = StringUtils.strip(keySequence, "\r\n");
		if (StringUtils.length(sequence) < 2) {
			return;
		}
		if (sequence.startsWith("%") || sequence.startsWith(";")) {
			keyboard.fireMSR(track(sequence, '%'), track(sequence, ';'));
		} else {
			keyboard.fireBarcode(sequence);
		}
	}

	/**
	 * The track that starts with the sentinel and ends with '?', without them; null if none.
	 */
	private static String track(String sequence, char sentinel) {
		int start = sequence.indexOf(sentinel);
		if (start < 0) {
			return null;
		}
		int end = sequence.indexOf('?', start);
		return end < 0 ? sequence.substring(start + 1) : sequence.substring(start + 1, end);
	}

	@Override
	public void onCopy() {
		keyboard.fireCopy();
	}

	@Override
	public void onPaste() {
		keyboard.firePaste();
	}
}
