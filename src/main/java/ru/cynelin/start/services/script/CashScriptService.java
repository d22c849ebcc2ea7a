package ru.cynelin.start.services.script;

import java.util.List;

import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiStatus;

/**
 * System scripts of the cash (CashScriptServiceImpl).
 */
public interface CashScriptService {

	WiFiStatus checkWiFi() throws Exception;

	void enableWiFi() throws Exception;

	void disableWiFi() throws Exception;

	boolean isWiFiEnabled() throws Exception;

	List<SSID> scanWiFi() throws Exception;

	void connectWiFi(SSID ssid) throws Exception;

	void disconnectWiFi() throws Exception;

	boolean getWiFiStatus() throws Exception;

	SSID getWiFiInfo();
}
