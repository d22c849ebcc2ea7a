package ru.vallera.utils;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

/**
 * Access to the operating system's desktop.
 */
public final class SystemUtils {
	private SystemUtils() {
	}

	/**
	 * The text of the system clipboard.
	 */
	public static String getClipboardString() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}
}
