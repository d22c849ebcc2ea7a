package ru.cynelin.scanner;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes a scanned barcode on to the focused window as key strokes (the barcode, then Enter), as
 * a keyboard scanner would type it.
 */
public enum BarcodeTranslator {
	INSTANCE;

	private static final Logger log = LoggerFactory.getLogger(BarcodeTranslator.class);

	/**
	 * @return true if the barcode was typed; false when there is no keyboard to type into or the
	 * barcode holds a character without a key
	 */
	public boolean transfer(String barcode) {
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		if (barcode.chars().anyMatch(c -> KeyEvent.getExtendedKeyCodeForChar(c) == KeyEvent.VK_UNDEFINED)) {
			return false;
		}
		try {
			Robot robot = new Robot();
			for (char c : barcode.toCharArray()) {
				int key = KeyEvent.getExtendedKeyCodeForChar(c);
				boolean shift = Character.isUpperCase(c);
				if (shift) {
					robot.keyPress(KeyEvent.VK_SHIFT);
				}
				robot.keyPress(key);
				robot.keyRelease(key);
				if (shift) {
					robot.keyRelease(KeyEvent.VK_SHIFT);
				}
			}
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
			return true;
		} catch (AWTException e) {
			log.warn("Can't transfer barcode: {}", e.getMessage());
			return false;
		}
	}
}
