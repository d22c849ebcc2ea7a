package ru.cynelin.scanner;

import ru.vallera.pos.settings.windows.WindowsDevice;

/**
 * Scanner module told by the file tracker when a scanner port or device comes and goes.
 */
public interface BarcodeScannerModule {

	void onPortAppear(String port);

	void onPortDisappear(String port);

	void onDeviceAppear(WindowsDevice device);

	void onDeviceDisappear(WindowsDevice device);
}
