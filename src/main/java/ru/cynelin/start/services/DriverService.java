package ru.cynelin.start.services;

import ru.cynelin.start.services.comproxy.ServiceHelper;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;

/**
 * A local service that gives the cash access to a device (COM port routing, printer driver).
 */
public interface DriverService {
	ServiceState getState();

	/**
	 * The state after the helper's cached state is dropped.
	 */
	default ServiceState getState(boolean reset) {
		return getState();
	}

	void updateState();

	ServiceStartMode getStartMode();

	void start();

	void stop();

	default void stopAndDisable() {
		stop();
	}

	int getBaudRate();

	ServiceHelper.ServicePorts getPorts();

	default String getName() {
		return getClass().getSimpleName();
	}
}
