package ru.cynelin.start.services.script.wifi;

/**
 * Security of a network, with the allowed password length (maximum 0: no limit). The network
 * file stores the ordinal, so the order stays.
 */
public enum WiFiSecurity {
	OPEN("Открытая", 0, 0),
	WEP("WEP", 5, 13),
	WPA("WPA/WPA2", 8, 63);

	private final String description;
	private final int minLength;
	private final int maxLength;

	WiFiSecurity(String description, int minLength, int maxLength) {
		this.description = description;
		this.minLength = minLength;
		this.maxLength = maxLength;
	}

	public String getDescription() {
		return description;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
