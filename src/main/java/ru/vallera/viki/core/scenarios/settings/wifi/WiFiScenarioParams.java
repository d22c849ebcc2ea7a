package ru.vallera.viki.core.scenarios.settings.wifi;

import java.util.List;

import ru.cynelin.start.services.script.wifi.SSID;

/**
 * The Wi-Fi network chosen, with the list of networks it was chosen from.
 */
public class WiFiScenarioParams {
	private final SSID network;
	private final List<SSID> networksList;

	public WiFiScenarioParams(SSID network, List<SSID> networksList) {
		this.network = network;
		this.networksList = networksList;
	}

	public SSID getNetwork() {
		return network;
	}

	public List<SSID> getNetworksList() {
		return networksList;
	}
}
