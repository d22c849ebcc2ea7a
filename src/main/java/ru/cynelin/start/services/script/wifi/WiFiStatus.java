package ru.cynelin.start.services.script.wifi;

/**
 * State of the Wi-Fi module. The check script prints the ordinal.
 */
public enum WiFiStatus {
	OFF,
	ON,
	CONNECTED
}
