package ru.cynelin.scanner;

import ru.vallera.pos.settings.windows.WindowsDevice;

/**
 * Scanner module told by the file tracker when a scanner port or device comes and goes.
 */
public interface BarcodeScannerModule {

	void onPortAppear(String port);

	void onPortDisappear(String port);

	/**
	 * Windows devices: a serial scanner has none to follow.
	 */
	default void onDeviceAppear(WindowsDevice device) {
	}

	default void onDeviceDisappear(WindowsDevice device) {
	}
}
