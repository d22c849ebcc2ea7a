package ru.vallera.pos;

/**
 * Lifecycle state of a hardware module: LOADED until start() succeeds, STARTED until stop().
 */
public enum HardwareModuleState {
	LOADED,
	STARTED;

	public boolean isStarted() {
		return this == STARTED;
	}
}
