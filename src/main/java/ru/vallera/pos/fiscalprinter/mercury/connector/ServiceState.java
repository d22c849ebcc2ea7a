package ru.vallera.pos.fiscalprinter.mercury.connector;

/**
 * State of the Windows service of the Mercury driver as wmic reports it ("Running", "Stopped", ...).
 */
public enum ServiceState {
	RUNNING, STOPPED, ABSENT, OTHER;

	/**
	 * "Running" and "Stopped" (any case) map to their states; a pending or other state is OTHER.
	 */
	public static ServiceState fromString(String state) {
		String s = state == null ? "" : state.trim();
		if (s.equalsIgnoreCase("Running")) {
			return RUNNING;
		}
		if (s.equalsIgnoreCase("Stopped")) {
			return STOPPED;
		}
		return OTHER;
	}
}
