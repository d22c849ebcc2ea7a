/*
 * Gathers UTM, Wi-Fi and Linux maintenance operations behind one CashScriptService. Each call is
 * forwarded to one of three helpers, and all three are built from the same CommandLine. The
 * two-argument constructor builds the helpers first. It then tries to stop the bundled
 * atol-grpc-service Windows service found under the given home directory.
 */
package ru.cynelin.start.services.script;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

import ru.cynelin.start.services.WindowsDaemonUtils;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.start.services.script.utm.UtmToken;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.WiFiStatus;

public class CashScriptServiceImpl implements CashScriptService {

    /**
     * All three helpers share the CommandLine passed to the constructor, so every script command
     * goes through one executor.
     */
    private final UTMService utmService;
    private final WiFiService wifiService;
    private final LinuxService linuxService;

    public CashScriptServiceImpl(CommandLine commandLine) {
        this.utmService = new UTMService(commandLine);
        this.wifiService = new WiFiService(commandLine);
        this.linuxService = new LinuxService(commandLine);
    }

    /**
     * Delegating to the one-argument constructor first means the helpers exist before the stop
     * runs. A null homeDir turns the stop into a no-op.
     */
    public CashScriptServiceImpl(CommandLine commandLine, Path homeDir) {
        this(commandLine);
        stopAtolGRPSService(commandLine, homeDir);
    }

    /**
     * The UTM methods pass testMode through unchanged; UTMService decides what it means.
     */
    @Override
    public boolean isLocalUTMInstalled(boolean testMode) {
        return utmService.isLocalUTMInstalled(testMode);
    }

    @Override
    public boolean isTokenInstalled(boolean testMode) {
        return utmService.isTokenInstalled(testMode);
    }

    @Override
    public boolean startUTM(boolean testMode) {
        return utmService.startUTM(testMode);
    }

    @Override
    public boolean isUTMStarted(boolean testMode) {
        return utmService.isUTMStarted(testMode);
    }

    @Override
    public void stopUTM(boolean testMode) {
        utmService.stopUTM(testMode);
    }

    @Override
    public boolean installUTM(Path path, boolean testMode) {
        return utmService.installUTM(path, testMode);
    }

    @Override
    public void uninstallUTM(boolean testMode) {
        utmService.uninstallUTM(testMode);
    }

    @Override
    public UtmToken getUtmToken() {
        return utmService.getUtmToken();
    }

    /**
     * The Wi-Fi methods let WiFiService exceptions propagate to the caller unchanged.
     */
    @Override
    public WiFiStatus checkWiFi() throws Exception {
        return wifiService.checkWiFi();
    }

    @Override
    public void enableWiFi() throws Exception {
        wifiService.enableWiFi();
    }

    @Override
    public void disableWiFi() throws Exception {
        wifiService.disableWiFi();
    }

    @Override
    public boolean isWiFiEnabled() throws Exception {
        return wifiService.isWiFiEnabled();
    }

    @Override
    public List<SSID> scanWiFi() throws Exception {
        return wifiService.scanWiFi();
    }

    @Override
    public void connectWiFi(SSID ssid) throws Exception {
        wifiService.connectWiFi(ssid);
    }

    @Override
    public void disconnectWiFi() throws Exception {
        wifiService.disconnectWiFi();
    }

    @Override
    public void deleteWificfgFile() {
        wifiService.deleteWificfgFile();
    }

    @Override
    public boolean getWiFiStatus() throws Exception {
        return wifiService.getWiFiStatus();
    }

    @Override
    public SSID getWiFiInfo() {
        return wifiService.getWiFiInfo();
    }

    @Override
    public void syncFileSystem(long timeout) {
        linuxService.syncFileSystem(timeout);
    }

    @Override
    public void recoverySystem() {
        linuxService.recoverySystem();
    }

    @Override
    public void saveLicense() {
        linuxService.saveLicense();
    }

    @Override
    public void stopAtolGRPSService(CommandLine commandLine, Path homeDir) {
        // Only Linux is excluded here, so any non-Linux host goes on to the Windows-specific
        // lookup.
        if (SystemUtils.IS_OS_LINUX) return;
        if (homeDir == null) return;
        Path ATOL_PATH = homeDir.resolve("lib").resolve("atol");
        // The architecture folder is chosen by substring. For example, OS_ARCH "amd64" contains
        // "64", so homeDir /app gives /app/lib/atol/win/x64/atol-grpc-service.exe. An OS_ARCH of
        // "x86" gives the x86 folder.
        Path ATOL_LIBRARY_PATH = ATOL_PATH.resolve("win").resolve(SystemUtils.OS_ARCH.contains("64") ? "x64" : "x86");
        String ATOL_GRPC_SERVICE_NAME = "atol-grpc-service";
        String ATOL_GRPC_SERVICE_EXE = "atol-grpc-service.exe";
        Path ATOL_GRPC_SERVICE_PATH = ATOL_LIBRARY_PATH.resolve(ATOL_GRPC_SERVICE_EXE);
        // If the executable is not present under homeDir, the service is neither queried nor
        // stopped.
        if (Files.notExists(ATOL_GRPC_SERVICE_PATH)) return;
        ServiceState state = WindowsDaemonUtils.getState(commandLine, ATOL_GRPC_SERVICE_NAME).getServiceState();
        // Starting, running, pending and paused states all lead to a stop. Every other state falls
        // to default and leaves the service untouched.
        switch (state) {
            case START_PENDING:
            case RUNNING:
            case CONTINUE_PENDING:
            case PAUSE_PENDING:
            case STOP_PENDING:
            case PAUSED:
                // The stop call is given both the service name and its executable file name.
                WindowsDaemonUtils.stop(commandLine, ATOL_GRPC_SERVICE_NAME, ATOL_GRPC_SERVICE_EXE);
                break;
            default:
                break;
        }
    }
}
