package ru.cynelin.start.services.script.wifi;

/**
 * Signal strength, weakest first.
 */
public enum SignalLevel {
	NONE(Integer.MIN_VALUE),
	POOR(-85),
	GOOD(-75),
	BETTER(-65),
	EXCELLENT(-55);

	/**
	 * Lowest level in dBm that still counts as this strength.
	 */
	private final int minDbm;

	SignalLevel(int minDbm) {
		this.minDbm = minDbm;
	}

	/**
	 * Maps a reading in dBm, for example -100 gives NONE and -50 gives EXCELLENT.
	 */
	public static SignalLevel getSignalLevel(int dbm) {
		SignalLevel result = NONE;
		for (SignalLevel level : values()) {
			if (dbm >= level.minDbm) {
				result = level;
			}
		}
		return result;
	}
}
