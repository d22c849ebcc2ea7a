/*
 * Drives Wi-Fi through fixed shell commands and keeps the chosen network in the properties file
 * NETWORK_FILE. connectWiFi writes that file before running the connect command, disableWiFi and
 * disconnectWiFi delete it after their command, and getWiFiInfo rebuilds an SSID from it.
 * getWiFiInfo then overlays live address and signal values from the info command. Scan output
 * lines are parsed as '$'-separated fields: name, security ordinal and signal level.
 */
package ru.cynelin.start.services.script;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.script.wifi.SSID;
import ru.cynelin.start.services.script.wifi.SignalLevel;
import ru.cynelin.start.services.script.wifi.WiFiSecurity;
import ru.cynelin.start.services.script.wifi.WiFiStatus;

public class WiFiService {
    private static final Logger log = LoggerFactory.getLogger(WiFiService.class);
    private static final String NETWORK_FILE = "/opt/wificfg";
    private static final String CHECK_COMMAND = "cash wifi check";
    private static final String ENABLED_COMMAND = "cash wifi enabled";
    private static final String ENABLE_COMMAND = "cash wifi enable";
    private static final String DISABLE_COMMAND = "cash wifi disable";
    private static final String SCAN_COMMAND = "cash wifi scan";
    private static final String CONNECT_COMMAND = "cash wifi connect";
    private static final String DISCONNECT_COMMAND = "cash wifi disconnect";
    private static final String STATUS_COMMAND = "cash wifi status";
    private static final String INFO_COMMAND = "cash wifi info";

    private final CommandLine commandLine;

    public WiFiService(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    /**
     * Picks the first output line that is a plain number within WiFiStatus's ordinal range. For
     * example, output ["ok", "7", "2"] with four statuses gives values()[2], and no matching line
     * gives OFF. isNumeric rejects signs and empty strings, and a digit string too large for int
     * makes parseInt throw, which the filter treats as no match. Command failures are logged and
     * rethrown.
     */
    public WiFiStatus checkWiFi() throws Exception {
        try {
            return commandLine.execCommand(CHECK_COMMAND)
                    .stream()
                    .filter(s -> {
                        try {
                            int i = StringUtils.isNumeric(s) ? Integer.parseInt(s) : -1;
                            return i >= 0 && i < WiFiStatus.values().length;
                        } catch (Exception e) {
                            return false;
                        }
                    })
                    .map(Integer::parseInt)
                    .map(i -> WiFiStatus.values()[i])
                    .findFirst().orElse(WiFiStatus.OFF);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * For example "Home$2$-60" becomes name "Home", security ordinal 2 and the level for -60,
     * while "Home" alone defaults to ordinal 0 and -100. The name is not trimmed. A bad number or
     * an out-of-range ordinal returns null, which scanWiFi filters out.
     */
    private SSID mapSSID(String item) {
        SSID result;
        try {
            String[] ssid = item.split("\\$");
            WiFiSecurity security = WiFiSecurity.values()[Integer.parseInt(ssid.length > 1 ? ssid[1].trim() : "0")];
            SignalLevel nSignal = SignalLevel.getSignalLevel(Integer.parseInt(ssid.length > 2 ? ssid[2].trim() : "-100"));
            result = new SSID(ssid[0], security, nSignal);
        } catch (Exception e) {
            log.warn("Can't map SSID for " + item, e);
            return null;
        }
        return result;
    }

    /**
     * The name is stored in double quotes and the security as its ordinal, and a null or empty
     * password becomes "". The static address keys are written only when DHCP is off, so
     * getWiFiInfo later reads the presence of IPADDR as meaning static configuration. Each call
     * overwrites the whole file.
     */
    private void makeFile(SSID ssid) throws Exception {
        log.debug("call makeFile({})", ssid);
        Properties prop = new Properties();
        prop.setProperty("SSID", '"' + ssid.getName() + '"');
        prop.setProperty("SEC", String.valueOf(ssid.getSecurity().ordinal()));
        prop.setProperty("PSK", StringUtils.isNotEmpty(ssid.getPassword()) ? ssid.getPassword() : "");

        log.debug("ssid.isUseDHCP(): " + ssid.isUseDHCP());

        if (!ssid.isUseDHCP()) {
            prop.setProperty("IPADDR", StringUtils.isNotEmpty(ssid.getIpAddress()) ? ssid.getIpAddress() : "");
            prop.setProperty("MASK", StringUtils.isNotEmpty(ssid.getNetworkMask()) ? ssid.getNetworkMask() : "");
            prop.setProperty("GATEWAY", StringUtils.isNotEmpty(ssid.getGateway()) ? ssid.getGateway() : "");
            prop.setProperty("DNS1", StringUtils.isNotEmpty(ssid.getPrimaryDNS()) ? ssid.getPrimaryDNS() : "");
            prop.setProperty("DNS2", StringUtils.isNotEmpty(ssid.getSecondaryDNS()) ? ssid.getSecondaryDNS() : "");
        }
        try (FileOutputStream fos = new FileOutputStream(NETWORK_FILE)) {
            prop.store(fos, null);
            log.debug("file {} has saved", NETWORK_FILE);
        }
    }

    public void enableWiFi() throws Exception {
        commandLine.execCommand(ENABLE_COMMAND);
    }

    /**
     * If the disable command throws, the file is kept. A failed delete propagates here, unlike in
     * disconnectWiFi, which only logs it.
     */
    public void disableWiFi() throws Exception {
        commandLine.execCommand(DISABLE_COMMAND);
        File file = new File(NETWORK_FILE);
        if (file.exists()) {
            FileUtils.forceDelete(file);
            log.debug("file {} has deleted", NETWORK_FILE);
        }
    }

    public boolean isWiFiEnabled() throws Exception {
        // True only if some output line is exactly "1", with no trimming.
        return commandLine.execCommand(ENABLED_COMMAND).stream().anyMatch(line -> "1".equals(line));
    }

    /**
     * Blank lines and unparseable entries are dropped, and duplicates are removed using
     * SSID.equals while the command's order is kept.
     */
    public List<SSID> scanWiFi() throws Exception {
        return commandLine.execCommand(SCAN_COMMAND)
                .stream()
                .filter(item -> item != null && !item.trim().isEmpty())
                .map(this::mapSSID)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The file must exist before the connect command runs; if writing it fails, the command is not
     * run.
     */
    public void connectWiFi(SSID ssid) throws Exception {
        makeFile(ssid);
        commandLine.execCommand(CONNECT_COMMAND);
    }

    public void disconnectWiFi() throws Exception {
        commandLine.execCommand(DISCONNECT_COMMAND);
        File file = new File(NETWORK_FILE);
        if (file.exists()) {
            try {
                FileUtils.forceDelete(file);
                log.debug("file {} has deleted", NETWORK_FILE);
            } catch (Exception e) {
                log.warn("Can't delete the file {}", NETWORK_FILE, e);
            }
        }
    }

    public boolean getWiFiStatus() throws Exception {
        return commandLine.execCommand(STATUS_COMMAND).stream().anyMatch(line -> "1".equals(line));
    }

    /**
     * Returns null when no file exists. If loading fails, the error is logged and parsing
     * continues with empty properties, so the name becomes null and the security falls back to
     * ordinal 0. The result stays marked disconnected unless the info command returns output.
     */
    public SSID getWiFiInfo() {
        File ssidFile = new File(NETWORK_FILE);
        if (!ssidFile.exists()) {
            return null;
        }
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(ssidFile)) {
            prop.load(fis);
        } catch (Exception e) {
            log.error("", e);
        }
        // Removes the quotes that makeFile put around the name.
        String ssidName = StringUtils.replace(prop.getProperty("SSID"), "\"", "");
        SSID ssid = new SSID(ssidName, WiFiSecurity.values()[Integer.parseInt(prop.getProperty("SEC", "0"))]);
        ssid.setPassword(prop.getProperty("PSK"));
        ssid.setUseDHCP(!prop.containsKey("IPADDR"));
        ssid.setConnected(false);
        try {
            Collection<String> info = commandLine.execCommand(INFO_COMMAND);
            if (!info.isEmpty()) {
                prop.clear();
                prop.putAll(info.stream().filter(s -> s.contains("=") && s.split("=").length == 2).collect(Collectors.toMap(keyVal -> keyVal.split("=")[0].trim(), keyVal -> keyVal.split("=")[1].trim())));
                ssid.setIpAddress(prop.getProperty("IPADDR"));
                ssid.setNetworkMask(prop.getProperty("MASK"));
                ssid.setGateway(prop.getProperty("GATEWAY"));
                ssid.setPrimaryDNS(prop.getProperty("DNS1"));
                ssid.setSecondaryDNS(prop.getProperty("DNS2"));
                // A missing LEVEL line falls back to -100, the same default that mapSSID uses.
                ssid.setLevel(SignalLevel.getSignalLevel(Integer.parseInt(prop.getProperty("LEVEL", "-100"))));
                ssid.setConnected(true);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return ssid;
    }

}
