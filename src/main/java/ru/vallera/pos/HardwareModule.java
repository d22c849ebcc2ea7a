package ru.vallera.pos;

/**
 * A module of the cash desk that works with a device or an outside service.
 */
public interface HardwareModule {

	/**
	 * Connects to the device; a module with nothing to connect does nothing.
	 */
	default void start() throws CashException {
	}

	default void stop() throws CashException {
	}
}
