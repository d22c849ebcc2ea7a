/*
 * Implements CashScriptService as a facade that forwards each call to one of three helpers, all
 * built around the same CommandLine: UTM calls go to UTMService, Wi-Fi calls to WiFiService, and
 * the sync, recovery and license calls to LinuxService. It keeps no state of its own, and results
 * and exceptions pass through unchanged. Any locking comes from the helpers, for example the
 * synchronized UTM start, stop, install and token methods.
 */
package ru.cynelin.start.services.script;

import java.nio.file.Path;
import java.util.List;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.script.utm.UtmToken;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiStatus;

public class CashScriptServiceImpl implements CashScriptService {
    private final UTMService utmService;
    private final WiFiService wifiService;
    private final LinuxService linuxService;

    /**
     * The three helpers share this one CommandLine and are created once here, so every facade call
     * reaches the same helper instance and its lock.
     */
    public CashScriptServiceImpl(CommandLine commandLine) {
        this.utmService = new UTMService(commandLine);
        this.wifiService = new WiFiService(commandLine);
        this.linuxService = new LinuxService(commandLine);
    }

    @Override
    public boolean isLocalUTMInstalled(boolean testMode) {
        return this.utmService.isLocalUTMInstalled(testMode);
    }

    @Override
    public boolean isTokenInstalled(boolean testMode) {
        return this.utmService.isTokenInstalled(testMode);
    }

    /**
     * Runs under UTMService's lock with a much longer timeout than the status queries, so this
     * call can block for a long time.
     */
    @Override
    public boolean startUTM(boolean testMode) {
        return this.utmService.startUTM(testMode);
    }

    @Override
    public boolean isUTMStarted(boolean testMode) {
        return this.utmService.isUTMStarted(testMode);
    }

    @Override
    public void stopUTM(boolean testMode) {
        this.utmService.stopUTM(testMode);
    }

    @Override
    public boolean installUTM(Path path, boolean testMode) {
        return this.utmService.installUTM(path, testMode);
    }

    /**
     * Never fails: errors and empty output come back as UtmToken.not_inserted.
     */
    @Override
    public UtmToken getUtmToken() {
        return this.utmService.getUtmToken();
    }

    @Override
    public WiFiStatus checkWiFi() throws Exception {
        return this.wifiService.checkWiFi();
    }

    @Override
    public void enableWiFi() throws Exception {
        this.wifiService.enableWiFi();
    }

    @Override
    public void disableWiFi() throws Exception {
        this.wifiService.disableWiFi();
    }

    @Override
    public boolean isWiFiEnabled() throws Exception {
        return this.wifiService.isWiFiEnabled();
    }

    @Override
    public List<SSID> scanWiFi() throws Exception {
        return this.wifiService.scanWiFi();
    }

    @Override
    public void connectWiFi(SSID ssid) throws Exception {
        this.wifiService.connectWiFi(ssid);
    }

    @Override
    public void disconnectWiFi() throws Exception {
        this.wifiService.disconnectWiFi();
    }

    @Override
    public boolean getWiFiStatus() throws Exception {
        return this.wifiService.getWiFiStatus();
    }

    /**
     * Returns null when no saved network file exists, so callers must check before using the
     * result.
     */
    @Override
    public SSID getWiFiInfo() {
        return this.wifiService.getWiFiInfo();
    }

    @Override
    public void syncFileSystem() {
        this.linuxService.syncFileSystem();
    }

    @Override
    public boolean recoverySystem() {
        return this.linuxService.recoverySystem();
    }

    @Override
    public void saveLicense() {
        this.linuxService.saveLicense();
    }
}
