/*
 * Declares the system-script operations of the cash. They cover the UTM module and its token,
 * Wi-Fi control and scanning, file system sync, system recovery and licence saving. Most UTM calls
 * take a testMode flag, and most Wi-Fi calls may throw checked exceptions.
 */
package ru.cynelin.start.services.script;

import java.nio.file.Path;
import java.util.List;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.script.utm.UtmToken;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiStatus;

/**
 * System scripts of the cash (CashScriptServiceImpl).
 */
public interface CashScriptService {
	/**
	 * The timeout the no-argument syncFileSystem passes on.
	 */
	long SYNC_TIMEOUT = 60_000L;

	boolean isLocalUTMInstalled(boolean testMode);

	boolean isTokenInstalled(boolean testMode);

	boolean startUTM(boolean testMode);

	boolean isUTMStarted(boolean testMode);

	void stopUTM(boolean testMode);

	boolean installUTM(Path path, boolean testMode);

	void uninstallUTM(boolean testMode);

	UtmToken getUtmToken();

	void deleteWificfgFile();

	/**
	 * Delegates to the timed variant with SYNC_TIMEOUT, so implementors write only that one.
	 */
	default void syncFileSystem() {
		syncFileSystem(SYNC_TIMEOUT);
	}

	void syncFileSystem(long timeout);

	void recoverySystem();

	void saveLicense();

	void stopAtolGRPSService(CommandLine commandLine, Path homeDir);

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
