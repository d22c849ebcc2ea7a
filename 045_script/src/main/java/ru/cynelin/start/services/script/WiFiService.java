/*
 * Controls Wi-Fi through "cash wifi" commands and keeps the chosen network in /opt/wificfg as
 * KEY="value" lines. connectWiFi writes that file and then connects. enableWiFi reconnects when
 * the file exists. disconnectWiFi and deleteWificfgFile remove the file. getWiFiInfo rebuilds an
 * SSID from the file and overlays live values taken from the info command. Command output is
 * parsed line by line: a numeric ordinal for check, '$'-separated fields for scan, and KEY=VALUE
 * pairs for info.
 */
package ru.cynelin.start.services.script;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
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

    /**
     * This file is the only state carried between calls; its presence decides the behaviour of
     * enableWiFi and getWiFiInfo.
     */
    private static final Path NETWORK_FILE = Paths.get("/opt", "wificfg");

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
     * Returns the status for the first output line that is a valid WiFiStatus ordinal. For
     * example, "2" maps to values()[2]; "abc" or an out-of-range number is skipped. If no line
     * qualifies, the result is OFF.
     */
    public WiFiStatus checkWiFi() throws Exception {
        try {
            return commandLine.execCommand(CHECK_COMMAND)
                    .stream()
                    .filter(s -> {
                        try {
                            // isNumeric rejects signs, so "-1" becomes -1 and is filtered out. A
                            // digit string too long for an int throws, and the catch drops it.
                            int i = StringUtils.isNumeric(s) ? Integer.parseInt(s) : -1;
                            return i >= 0 && i < WiFiStatus.values().length;
                        } catch (Exception e) {
                            return false;
                        }
                    })
                    .map(Integer::parseInt)
                    .map(i -> WiFiStatus.values()[i])
                    .findFirst()
                    .orElse(WiFiStatus.OFF);
        } catch (Exception e) {
            // The exception is logged here and still rethrown to the caller.
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Parses "name$security$level". For example, "Home$2$-55" gives security ordinal 2 and level
     * -55, while a bare "Cafe" defaults to ordinal 0 and level -100. Any parse failure or
     * out-of-range ordinal returns null.
     */
    private SSID mapSSID(String item) {
        try {
            String[] ssidData = item.split("\\$");
            // String.split drops trailing empty fields, so "Cafe$$" has length 1 and takes the
            // defaults. The name itself is not trimmed.
            WiFiSecurity security = WiFiSecurity.values()[Integer.parseInt(ssidData.length > 1 ? ssidData[1].trim() : "0")];
            SignalLevel level = SignalLevel.getSignalLevel(Integer.parseInt(ssidData.length > 2 ? ssidData[2].trim() : "-100"));
            return new SSID(ssidData[0], security, level);
        } catch (Exception e) {
            log.warn("Can't map SSID for " + item, e);
            return null;
        }
    }

    private void makeFile(SSID ssid) throws Exception {
        log.debug("call makeFile({})", ssid);

        ArrayList<String> values = new ArrayList<>();
        values.add("SSID=\"" + ssid.getName() + '"');
        values.add("SEC=" + ssid.getSecurity().ordinal());
        // The password is Java-escaped so that quotes and backslashes inside it cannot end the
        // quoted value. The other values are written as they are.
        values.add("PSK=\"" + (StringUtils.isNotEmpty(ssid.getPassword()) ? StringEscapeUtils.escapeJava(ssid.getPassword()) : "") + '"');
        // Static address keys are written only when DHCP is off. getWiFiInfo infers DHCP from the
        // absence of IPADDR, so the two methods must stay consistent.
        if (!ssid.isUseDHCP()) {
            values.add("IPADDR=\"" + (StringUtils.isNotEmpty(ssid.getIpAddress()) ? ssid.getIpAddress() : "") + '"');
            values.add("MASK=\"" + (StringUtils.isNotEmpty(ssid.getNetworkMask()) ? ssid.getNetworkMask() : "") + '"');
            values.add("GATEWAY=\"" + (StringUtils.isNotEmpty(ssid.getGateway()) ? ssid.getGateway() : "") + '"');
            values.add("DNS1=\"" + (StringUtils.isNotEmpty(ssid.getPrimaryDNS()) ? ssid.getPrimaryDNS() : "") + '"');
            values.add("DNS2=\"" + (StringUtils.isNotEmpty(ssid.getSecondaryDNS()) ? ssid.getSecondaryDNS() : "") + '"');
        }
        // Replaces the whole file on every connect.
        FileUtils.writeLines(NETWORK_FILE.toFile(), values);
        log.debug("file {} has saved", NETWORK_FILE);
    }

    public void deleteWificfgFile() {
        try {
            // A failed deletion is only logged, so the caller never sees it.
            Files.deleteIfExists(NETWORK_FILE);
            log.debug("File {} has been deleted after an unsuccessful connection attempt", NETWORK_FILE.toAbsolutePath().normalize());
        } catch (IOException e) {
            log.warn("Can't delete {}. {}.Message is '{}'", NETWORK_FILE.toAbsolutePath().normalize(), e.getClass().getSimpleName(), e.getMessage());
        }
    }

    public void enableWiFi() throws Exception {
        // A failure to enable propagates. A failure to reconnect afterwards is only logged, so
        // enabling still completes.
        commandLine.execCommand(ENABLE_COMMAND);
        if (Files.exists(NETWORK_FILE)) {
            try {
                commandLine.execCommand(CONNECT_COMMAND);
            } catch (Exception e) {
                log.warn("Can't connect to WiFi. {} is {}", e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    public void disableWiFi() throws Exception {
        commandLine.execCommand(DISABLE_COMMAND);
    }

    public boolean isWiFiEnabled() throws Exception {
        // The result is true only if some output line is exactly "1". Surrounding whitespace is
        // not trimmed, so " 1" does not match.
        return commandLine.execCommand(ENABLED_COMMAND)
                .stream()
                .anyMatch(value -> "1".equals(value));
    }

    public List<SSID> scanWiFi() throws Exception {
        // Blank lines and unparseable entries are dropped. distinct() relies on SSID.equals and
        // keeps first-seen order.
        return commandLine.execCommand(SCAN_COMMAND)
                .stream()
                .filter(item -> item != null && !item.trim().isEmpty())
                .map(this::mapSSID)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    public void connectWiFi(SSID ssid) throws Exception {
        // The file is written before connecting, so it stays on disk if the connect command
        // throws; deleteWificfgFile exists to remove it.
        makeFile(ssid);
        commandLine.execCommand(CONNECT_COMMAND);
    }

    public void disconnectWiFi() throws Exception {
        // If the disconnect command throws, the file is not deleted.
        commandLine.execCommand(DISCONNECT_COMMAND);
        if (Files.exists(NETWORK_FILE)) {
            try {
                Files.delete(NETWORK_FILE);
                log.debug("file {} has deleted", NETWORK_FILE);
            } catch (Exception e) {
                log.warn("Can't delete the file {}", NETWORK_FILE, e);
            }
        }
    }

    /**
     * Uses the same exact-"1" rule as isWiFiEnabled, applied to the status command's output.
     */
    public boolean getWiFiStatus() throws Exception {
        return commandLine.execCommand(STATUS_COMMAND)
                .stream()
                .anyMatch(value -> "1".equals(value));
    }

    public SSID getWiFiInfo() {
        if (!Files.exists(NETWORK_FILE)) {
            return null;
        }

        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(NETWORK_FILE.toFile())) {
            // A load failure is only logged. The code below then works with whatever properties
            // were read, possibly none.
            prop.load(fis);
        } catch (Exception e) {
            log.error("", e);
        }

        // Properties keeps the surrounding quotes written by makeFile, so they are stripped here.
        // For example, SSID="Home" becomes Home.
        String ssidName = StringUtils.replace(prop.getProperty("SSID"), "\"", "");
        // SEC is written without quotes, so it parses directly; a missing SEC falls back to
        // ordinal 0.
        SSID ssid = new SSID(ssidName, WiFiSecurity.values()[Integer.parseInt(prop.getProperty("SEC", "0"))]);
        ssid.setPassword(prop.getProperty("PSK"));
        ssid.setUseDHCP(!prop.containsKey("IPADDR"));
        // The SSID counts as connected only after the info command has been parsed successfully.
        ssid.setConnected(false);
        try {
            Collection<String> info = commandLine.execCommand(INFO_COMMAND);
            if (!info.isEmpty()) {
                // Clearing the file values means the address fields below come only from the info
                // output.
                prop.clear();
                prop.putAll(info
                        .stream()
                        .filter(s -> s.contains("=") && s.split("=").length == 2)
                        .collect(Collectors.toMap(line -> line.split("=")[0].trim(), line -> line.split("=")[1].trim()))
                );
                ssid.setIpAddress(prop.getProperty("IPADDR"));
                ssid.setNetworkMask(prop.getProperty("MASK"));
                ssid.setGateway(prop.getProperty("GATEWAY"));
                ssid.setPrimaryDNS(prop.getProperty("DNS1"));
                ssid.setSecondaryDNS(prop.getProperty("DNS2"));
                ssid.setLevel(SignalLevel.getSignalLevel(Integer.parseInt(prop.getProperty("LEVEL", "-100"))));
                ssid.setConnected(true);
            }
        } catch (Exception e) {
            // On any failure here the SSID keeps only its file values and stays unconnected.
            log.error("", e);
        }

        return ssid;
    }
}
