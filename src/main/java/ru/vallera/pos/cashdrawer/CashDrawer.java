package ru.vallera.pos.cashdrawer;

import ru.vallera.pos.CashException;
import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.customerdisplay.PluginState;

/**
 * Driver of one way to reach the cash drawer (through the printer, a serial port, GPIO).
 */
public interface CashDrawer extends HardwareModule {

	void openDrawer();

	boolean isOpenDrawer();

	/**
	 * A drawer reached without a port of its own is always ready.
	 */
	default PluginState getState() {
		return PluginState.OPEN;
	}

	/**
	 * Sends a raw command to the drawer's port.
	 */
	default void executeCommand(String command) throws CashException {
		throw new CashException("Cash drawer has no port for commands");
	}

	default String getPort() {
		return null;
	}
}
