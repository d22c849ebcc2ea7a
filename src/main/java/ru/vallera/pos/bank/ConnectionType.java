package ru.vallera.pos.bank;

/**
 * How the pinpad is connected to the cash desk.
 */
public enum ConnectionType {
	COM,
	USB;

	/**
	 * The type named by value (case ignored), or defaultType when value names none.
	 */
	public static ConnectionType parse(String value, ConnectionType defaultType) {
		for (ConnectionType type : values()) {
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return defaultType;
	}
}
