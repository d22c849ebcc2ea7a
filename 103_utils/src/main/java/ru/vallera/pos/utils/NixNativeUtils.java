/*
 * Applies and reads network and USB serial-port settings on a Unix-like device by running shell
 * commands and editing system files. A network change runs ifconfig or route commands and is
 * copied into the key-value file /opt/netcfg, which is then saved by the "cash save" command.
 * Reads try "cash <module> info" output first and fall back to parsing ifconfig, route -n and
 * /etc/resolv.conf. A USB port is mapped to a udev symlink: when no link exists, the device's IDs
 * are read from sysfs or udevadm, a rule is added to the type's rules file, udev is reloaded and
 * the rules are copied to a backup folder that resolvePortsRules later restores from. Every
 * command goes through one CommandLine instance that is created on first use and then shared.
 */
package ru.vallera.pos.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.naming.OperationNotSupportedException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiDevice;
import ru.vallera.utils.BytesUtils;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.utils.FilesUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.utils.PathUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;

/**
 * Реализация методов для превращения настроек сетевых интерфейсов в Nix системах
 */
public class NixNativeUtils extends NativeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(NixNativeUtils.class);

    /**
     * Matches file names that start with "Singleton"; setHostName deletes such files from the
     * relative chromium/user folder after a rename.
     */
    private static final RegexFileFilter FILE_FILTER = new RegexFileFilter("Singleton.+");
    /**
     * Sets the running hostname from the /etc/hostname file that setHostName has just written.
     */
    private static final String RELOAD_HOST_NAME = "hostname -F /etc/hostname";

    /**
     * Created on first use: the registered CommandLine bean if there is one, otherwise a new
     * CommandLineService. Both execCommand and getUSBDevice reuse it.
     */
    private static CommandLine CMD;

    private static final String CMD_SUDO = "sudo";
    /**
     * Run through commitChanges after each write of the network config or the rules backup.
     */
    private static final String CMD_COMMIT_CHANGES = "cash save";

    /**
     * Java properties file with the Ethernet settings. Its keys come from
     * NetPropertyType.getNixPropertyName, and the value "dhcp" marks an address key as dynamic.
     */
    private static final Path ETH_CONFIG_FILE = Paths.get("/opt/netcfg");
    private static final Path RESOLVE_CONF_FILE = Paths.get("/etc/resolv.conf");
    /**
     * Holds extra nameserver lines while DHCP is off; enableDHCP deletes it.
     */
    private static final Path RESOLVE_CONF_FILE_HEAD = Paths.get("/etc/resolv.conf.head");

    /**
     * Written into each address key by enableDhcpService, and searched for (ignoring case) in the
     * config file on MINI_10 devices.
     */
    private static final String DHCP = "dhcp";

    /**
     * Hardware serial ports such as /dev/ttyS0 match this and are returned unchanged, without any
     * udev rule.
     */
    private static final String HARDWARE_PORT_REGEXP = ".*ttyS\\d+";

    private static final String KERNEL = "KERNEL";

    /**
     * Captures the kernel prefix of a port name, e.g. "ttyACM3" gives group KERNEL = "ttyACM" and
     * "ttyUSB0" gives "ttyUSB".
     */
    private static final Pattern KERNEL_PATTERN = Pattern.compile("(?<" + KERNEL + ">ttyACM|ttyUSB+)\\d+");

    static final Path RULES_PATH = Paths.get("/etc/udev/rules.d");
    /**
     * Relative path, resolved against the process working directory, so backups go one level above
     * it.
     */
    private static final Path RULES_BACKUP_PATH = Paths.get("..", "dbbackup");

    private static final String RULES_RELOAD = "udevadm control --reload-rules";
    /**
     * Run after each reload so udev replays events for devices that are already attached and
     * applies the new rules to them.
     */
    private static final String RULES_TRIGGER = "udevadm trigger";

    /**
     * Package-private, so instances can only be created by classes in this package.
     */
    NixNativeUtils() {
    }

    /**
     * Replaces the old hostname in /etc/hosts, writes the new one to /etc/hostname, clears the
     * Singleton* files and reloads the hostname with a 10 second timeout. Returns early when the
     * name is unchanged. Any failure is rethrown as a new Exception that carries only the
     * localized HostNameFailChanged message.
     */
    @Override
    public void setHostName(String newHostname) throws Exception {
        try {
            String hostName = getHostName();
            if (StringUtils.equals(hostName, newHostname)) {
                LOG.debug("Hostname already is '{}' - Do nothing", newHostname);
                return;
            }
            File hostnameFile = Paths.get("/", "etc", "hostname").toFile();
            File hostsFile = Paths.get("/", "etc", "hosts").toFile();
            List<String> strings = new ArrayList<>();
            for (String line : FileUtils.readLines(hostsFile, StandardCharsets.UTF_8)) {
                if (StringUtils.contains(line, hostName)) {
                    line = StringUtils.replace(line, hostName, newHostname);
                }
                strings.add(line);
            }
            // Append is false, so the whole file is rewritten, using the platform line separator.
            FileUtils.writeLines(hostsFile, strings, false);
            FileUtils.write(hostnameFile, newHostname, StandardCharsets.UTF_8);
            PathUtils.deleteFilesFromFolder(Paths.get("chromium", "user"), p -> FILE_FILTER.accept(p.getFileName().toFile()));
            // execCommand logs command failures and does not rethrow them, so this step does not
            // reach the catch below.
            execCommand(RELOAD_HOST_NAME, 10000);
        }
        catch (Exception e) {
            throw new Exception(V.L("Settings.Network.HostNameFailChanged"));
        }
    }

    /**
     * Builds the second command of a property change. For address or mask it brings the interface
     * up; for the gateway it adds a default route with metric 2 through ipAddress. Any other type,
     * such as the DNS entries, gives null, which execCommand treats as blank and does not run.
     */
    private String getCommandUp(NetPropertyType type, @NotNull String ipAddress, @NotNull String networkName) {
        String command = null;
        switch (type) {
            case IP_ADDRESS: case SUBNET_MASK:
                command = CMD_SUDO + " " + "ifconfig" + " " + networkName + " " + "up";
                break;
            case GATEWAY_IP_ADDRESS:
                command = CMD_SUDO + " " + "route" + " " + "add" + " " + "default" + " " + "metric" + " 2 " + "gw" + " " + ipAddress + " " + networkName;
                break;
            default:
                break;
        }
        return command;
    }

    private String getCommandDown(NetPropertyType type, @NotNull String ipAddress, @NotNull String networkName) {
        String command = null;
        switch (type) {
            case IP_ADDRESS:
                command = CMD_SUDO + " " + "ifconfig" + " " + networkName + " " + ipAddress + " " + "down";
                break;
            case SUBNET_MASK:
                command = CMD_SUDO + " " + "ifconfig" + " " + networkName + " " + "netmask" + " " + ipAddress + " " + "down";
                break;
            case GATEWAY_IP_ADDRESS:
                command = CMD_SUDO + " " + "route" + " " + "del" + " " + "default";
                break;
            default:
                break;
        }
        return command;
    }

    /**
     * Сохранить все измененные настройки
     */
    private static void commitChanges() {
        // Called after every write of the network config and after the rules are backed up, with a
        // 10 second timeout.
        execCommand(CMD_COMMIT_CHANGES, 10000);
    }

    /**
     * Выполнить комманду и получить ответ
     *
     * @param command
     *         -- command
     *
     * @return ответ
     */
    private static List<String> execCommand(String command) {
        // Uses a one second timeout; slower jobs such as the udev reloads call the two-argument
        // form.
        return execCommand(command, 1000);
    }

    /**
     * Выполнить комманду и получить ответ
     *
     * @param command
     *         -- command
     * @param timeout
     *         -- the timeout, in milliseconds
     *
     * @return ответ
     */
    private static List<String> execCommand(String command, long timeout) {
        // Stays empty for a blank or null command and when the command throws. Callers read empty
        // output as "not supported" or "no data".
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotBlank(command)) {
            LOG.info("execCommand({})", command);
            try {
                // Created here on first use and then shared with getUSBDevice.
                if (CMD == null) {
                    CMD = VikiBundleManager.getBeanOptional(CommandLine.class).orElse(new CommandLineService());
                }
                result = CMD.execCommand(command, timeout);
            }
            catch (Exception e) {
                // Failures are only logged and not rethrown, so callers never see the exception.
                LOG.error(e.getMessage(), e);
            }
            LOG.info("Command response: {}", logLines(result));
        }
        return result;
    }

    private static String logLines(List<String> lines) {
        // Output with more than one line is printed one tab-indented line per row inside brackets.
        // A single line or an empty list uses List.toString, e.g. "[1]".
        return CollectionUtils.size(lines) > 1 ? ("[\n\t" + String.join("\n\t", lines) + "\n]") : lines.toString();
    }

    /**
     * Changes one network property on the first interface whose ifconfig line contains "eth". It
     * runs the down command, then the up command, rewrites nameserver lines for the DNS types when
     * an old value is known, and finally stores the new value in /opt/netcfg. Nothing happens if
     * no such interface is found or newValue is null.
     */
    @Override
    public void setPropertyValue(NetPropertyType type, Inet4Address oldValue, Inet4Address newValue) {
        String oldHostAddress = Optional.ofNullable(oldValue).map(Inet4Address::getHostAddress).orElse(null);
        String newHostAddress = Optional.ofNullable(newValue).map(Inet4Address::getHostAddress).orElse(null);
        LOG.info("setPropertyValue({}, {}, {})", type.name(), oldHostAddress, newHostAddress);
        String firstNetworkInterface = getFirstNetworkInterfaceName("eth");
        if (firstNetworkInterface != null && newHostAddress != null) {
            String downCommand = getCommandDown(type, newHostAddress, firstNetworkInterface);
            String upCommand = getCommandUp(type, newHostAddress, firstNetworkInterface);

            execCommand(downCommand);
            execCommand(upCommand);

            // The DNS types produce no ifconfig or route command, so they change only resolv.conf,
            // plus resolv.conf.head when isDhcpServiceEnabled is false.
            if (oldHostAddress != null && (type == NetPropertyType.PRIMARY_DNS || type == NetPropertyType.SECONDARY_DNS)) {
                writeDNS(firstNetworkInterface, oldHostAddress, newHostAddress, RESOLVE_CONF_FILE);
                if (!isDhcpServiceEnabled()) {
                    writeDNS(firstNetworkInterface, oldHostAddress, newHostAddress, RESOLVE_CONF_FILE_HEAD);
                }
            }
            // Stored through setNetProperty, which also commits with cash save.
            setNetProperty(type, newValue);
        }
    }

    private void writeDNS(@NotNull String networkInterface, @NotNull String oldValue, @NotNull String newValue,
            Path configFile) {
        if (!Files.exists(configFile)) {
            try {
                Files.createFile(configFile);
            }
            catch (IOException e) {
                LOG.error("Cannot create config file {} {}", configFile.toAbsolutePath(), e);
            }
        }
        LOG.info("writeDNS({}, {}, {})", networkInterface, oldValue, newValue);
        if (Files.exists(configFile)) {
            try {
                File file = configFile.toFile();
                LOG.trace("file {} exists", configFile.toAbsolutePath());
                List<String> lines = FileUtils.readLines(file, Charset.defaultCharset());
                Iterator<String> iter = lines.iterator();
                while (iter.hasNext()) {
                    String s = iter.next();
                    String dns = "nameserver " + oldValue + " # " + networkInterface;
                    LOG.trace("Has DNS value \"{}\"", s);
                    if (StringUtils.equalsIgnoreCase(s, dns)) {
                        LOG.trace("Try to remove \"{}\"", dns);
                        iter.remove();
                    }
                }
                String dns = "nameserver " + newValue + " # " + networkInterface;
                // This presence check is case-sensitive, while the removal above ignores case.
                if (!lines.contains(dns)) {
                    LOG.trace("Try to add \"{}\"", dns);
                    lines.add(dns);
                    LOG.trace("\"{}\" has added", dns);
                }
                LOG.trace("Try to save content: {} to {}", lines, RESOLVE_CONF_FILE.toAbsolutePath());
                // Written back in the platform default charset, which is also the charset it was
                // read with.
                FileUtils.writeLines(file, lines);
                LOG.trace("complete");
            }
            catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("unused")
    private void removeDNS(String networkInterface) {
        if (Files.exists(RESOLVE_CONF_FILE)) {
            File file = RESOLVE_CONF_FILE.toFile();
            try {
                List<String> lines = FileUtils.readLines(file, Charset.defaultCharset());
                lines.removeIf(s -> StringUtils.startsWithIgnoreCase(s, "nameserver") && StringUtils.endsWithIgnoreCase(s, networkInterface));
                FileUtils.writeLines(file, lines);
            }
            catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads the key for type from /opt/netcfg. If the file is missing, loadNetProperties first
     * writes a DHCP-only config. Returns null for an absent key or on any error.
     */
    @Override
    public String getPropertyValue(NetPropertyType type) {
        try {
            Properties properties = loadNetProperties();
            return properties.getProperty(type.getNixPropertyName());
        }
        catch (Exception e) {
            LOG.warn("Unable to get property {}", type, e);
            return null;
        }
    }

    /**
     * On MINI_10 devices, DHCP counts as enabled only if some trimmed, lower-cased line of
     * /opt/netcfg contains "dhcp" and a DHCP client process is found; a read error gives false. On
     * other devices only the process check is used.
     */
    @Override
    public boolean isDhcpServiceEnabled() {
        if (DeviceInfo.is(VikiDevice.MINI_10)) {
            try (Stream<String> lines = Files.lines(ETH_CONFIG_FILE, StandardCharsets.UTF_8)) {
                boolean enabled = lines
                        .map(String::trim)
                        .map(String::toLowerCase)
                        .anyMatch(s -> s.contains(DHCP));
                return Optional.of(enabled).orElse(false) && getDhcpServiceProcessId(getFirstNetworkInterfaceName("eth")) != null;
            }
            catch (IOException e) {
                LOG.error("Cannot read config file" + ETH_CONFIG_FILE, e);
                return false;
            }
        }
        return getDhcpServiceProcessId(getFirstNetworkInterfaceName("eth")) != null;
    }

    /**
     * Runs "ps ax" and returns the first whitespace-separated token, the process ID, of the first
     * matching line, or null. The command text starts with "{skipLog}", which is passed unchanged
     * to CommandLine. On MINI_10, lines without the interface name are searched for /sbin/dhcpcd
     * and lines with it for /sbin/udhcpc; on other devices every line is searched for
     * /sbin/udhcpc. A null interface returns null without running ps.
     */
    private String getDhcpServiceProcessId(String networkInterface) {
        if (networkInterface == null) {
            return null;
        }
        return execCommand("{skipLog}" + CMD_SUDO + " ps ax", 1000).stream()
                .filter(str -> StringUtils.contains(str,
                        DeviceInfo.is(VikiDevice.MINI_10) && !str.contains(networkInterface) ? "/sbin/dhcpcd" : "/sbin/udhcpc"))
                .map(str -> {
                    // E.g. " 1234 ?  S  0:00 /sbin/udhcpc -b -i eth0" is trimmed and split on
                    // whitespace, giving "1234".
                    String[] splitted = str.trim().split("\\s+");
                    return splitted.length > 0 ? splitted[0] : "";
                })
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(null);
    }

    /**
     * Stores a new Properties object holding only the three address keys set to "dhcp", commits
     * it, then starts the client. Any other keys, including DNS, are gone from the file after
     * this. Errors from starting the client are ignored; a save failure skips the start and is
     * logged.
     */
    @Override
    public void enableDhcpService() {
        Properties netProperties = new Properties();
        netProperties.setProperty(NetPropertyType.IP_ADDRESS.getNixPropertyName(), DHCP);
        netProperties.setProperty(NetPropertyType.SUBNET_MASK.getNixPropertyName(), DHCP);
        netProperties.setProperty(NetPropertyType.GATEWAY_IP_ADDRESS.getNixPropertyName(), DHCP);
        try {
            saveAndCommitNetProperties(netProperties);
            try {
                enableDHCP();
            }
            catch (Exception e) {
            }
        }
        catch (Exception e) {
            LOG.warn("Unable to enable dhcp service", e);
        }
    }

    /**
     * Starts a background DHCP client for the first "eth" interface and sends the current
     * hostname, or "box" if /bin/hostname printed nothing. MINI_10 uses dhcpcd; other devices use
     * udhcpc with its script and a pid file named after the interface, e.g.
     * /var/run/udhcpc.eth0.pid. The finally block deletes resolv.conf.head even when no interface
     * is found.
     */
    private void enableDHCP() {
        try {
            LOG.info("(NixNativeUtils) Enable dhcp service");
            String networkName = getFirstNetworkInterfaceName("eth");
            if (networkName == null) {
                return;
            }
            String hostname = "box";
            List<String> response = execCommand("/bin/hostname");
            if (CollectionUtils.isNotEmpty(response)) {
                hostname = response.get(0);
            }
            if (DeviceInfo.is(VikiDevice.MINI_10)) {
                execCommand("/sbin/dhcpcd -b -h " + hostname);
            }
            else {
                execCommand(CMD_SUDO + " /sbin/udhcpc -b -s /usr/bin/dhcp.script -i "
                            + networkName
                            + " -h " + hostname + " -p /var/run/udhcpc." + networkName + ".pid");
            }
        }
        finally {
            try {
                Files.deleteIfExists(RESOLVE_CONF_FILE_HEAD);
            }
            catch (IOException e) {
                LOG.warn("Failed to delete {}: {}", RESOLVE_CONF_FILE_HEAD.toAbsolutePath(), e);
            }
        }
    }

    /**
     * First saves the live address settings into /opt/netcfg, so the static config holds what the
     * client had obtained, then stops the client. It is killed by PID if one is found, otherwise
     * by name with pkill. If the save fails, the client is not stopped and the failure is logged.
     */
    @Override
    public void disableDhcpService() {
        try {
            copyCurrentIPParamsToNetProperties();
            try {
                String dhcpServicePID = getDhcpServiceProcessId(getFirstNetworkInterfaceName("eth"));
                if (dhcpServicePID != null) {
                    execCommand(CMD_SUDO + " kill " + dhcpServicePID);
                }
                else if (DeviceInfo.is(VikiDevice.MINI_10)) {
                    execCommand(CMD_SUDO + " pkill dhcpcd");
                }
                else {
                    execCommand(CMD_SUDO + " pkill udhcpc");
                }
            }
            catch (Exception e) {
                LOG.warn("Unable to kill dhcp service", e);
            }
        }
        catch (Exception e) {
            LOG.warn("Unable to disable DHCP", e);
        }
    }

    /**
     * Takes the live values from getCurrentIPParams for the eth module and stores all five keys,
     * with empty strings for missing values. This replaces the whole file, so any "dhcp" values
     * are gone.
     */
    private void copyCurrentIPParamsToNetProperties() throws IOException {
        Map<NetPropertyType, String> currentIPParams = getCurrentIPParams("eth");
        Properties netProperties = new Properties();
        copyNetProperty(NetPropertyType.IP_ADDRESS, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.SUBNET_MASK, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.GATEWAY_IP_ADDRESS, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.PRIMARY_DNS, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.SECONDARY_DNS, currentIPParams, netProperties);
        saveAndCommitNetProperties(netProperties);
    }

    /**
     * True when the cash link query prints "1" as its first line, and also when it prints nothing,
     * so a failed or unsupported command counts as linked.
     */
    @Override
    public boolean isEthernetLinked(String module) {
        List<String> lines = execCommand("cash " + module + " link");
        return lines.isEmpty() || lines.get(0).equals("1");
    }

    /**
     * An empty map from the cash commands (unsupported, failed or link down) makes this fall back
     * to parsing ifconfig, route and resolv.conf.
     */
    @Override
    public Map<NetPropertyType, String> getCurrentIPParams(String module) {
        Map<NetPropertyType, String> params = getNetParamsWithCashCommand(module);
        if (params.isEmpty()) {
            return getNetParamsWithLinuxCommands(module);
        }
        return params;
    }

    @Override
    public void disconnectVpn(String module) {
        // Output of the stop command is ignored; execCommand logs any failure.
        execCommand("cash " + module + " stop");
    }

    @Override
    public void connectVpn(String module) {
        // Output of the start command is ignored, the same as for disconnectVpn.
        execCommand("cash " + module + " start");
    }

    /**
     * Получение IP параметров сетевого интерфейса при помощи команд <code>cash &lt;module&gt; link</code> и
     * <code>cash &lt;module&gt; info</code>
     *
     * @param module
     *         -- имя сетевого интерфейса ( eth, wlan )
     *
     * @return IP параметры
     */
    private Map<NetPropertyType, String> getNetParamsWithCashCommand(String module) {
        Map<NetPropertyType, String> params = new HashMap<>();
        try {
            List<String> lines = execCommand("cash " + module + " link");
            // Empty output counts as "not supported". The exception is caught below, logged at
            // info level, and an empty map is returned.
            if (lines.isEmpty()) {
                throw new OperationNotSupportedException("Operation \"cash " + module + " link\" not supported");
            }
            // When the link is down the map stays empty, so getCurrentIPParams falls back to the
            // Linux commands.
            boolean link = lines.get(0).equals("1");
            if (link) {
                lines = execCommand("cash " + module + " info");
                if (lines.isEmpty()) {
                    throw new OperationNotSupportedException("Operation \"cash " + module + " info\" not supported");
                }
                //IPADDR=192.168.1.25
                //MASK=255.255.255.0
                //GATEWAY=192.168.1.1
                Properties prop = new Properties();
                for (String s : lines) {
                    String[] entry = s.split("=");
                    if (entry.length > 0) {
                        prop.put(entry[0], entry.length > 1 ? entry[1] : "");
                    }
                }
                params.put(NetPropertyType.IP_ADDRESS, prop.getProperty("IPADDR"));
                params.put(NetPropertyType.SUBNET_MASK, prop.getProperty("MASK"));
                params.put(NetPropertyType.GATEWAY_IP_ADDRESS, prop.getProperty("GATEWAY"));
                String dns1 = prop.getProperty("DNS1");
                String dns2 = prop.getProperty("DNS2");
                // The DNS pair from cash output is used only when both entries are present;
                // otherwise both come from resolv.conf.
                if (dns1 != null && dns2 != null) {
                    params.put(NetPropertyType.PRIMARY_DNS, dns1);
                    params.put(NetPropertyType.SECONDARY_DNS, dns2);
                }
                else {
                    getDnsParams(params);
                }
            }
            LOG.info("Network params : " + params);
            return params;
        }
        catch (OperationNotSupportedException e) {
            LOG.info(e.getMessage());
        }
        catch (Exception e) {
            LOG.warn("Error during get ethernet params ", e);
        }
        return params;
    }

    /**
     * Fills the map in this order: address and mask from ifconfig, gateway from route -n, DNS from
     * resolv.conf. An IOException skips the remaining steps but keeps the values already
     * collected.
     */
    private Map<NetPropertyType, String> getNetParamsWithLinuxCommands(String module) {
        Map<NetPropertyType, String> params = new HashMap<>();
        try {
            getParamsFromIfconfig(module, params);
            getIpAddress(params);
            getDnsParams(params);
        }
        catch (IOException e) {
            LOG.error("Error during get ethernet params ", e);
        }
        LOG.info("Network params : " + params);
        return params;
    }

    private void getParamsFromIfconfig(String module, Map<NetPropertyType, String> params) throws IOException {
        Process pro = Runtime.getRuntime().exec("ifconfig");
        String firstNetworkInterfaceName = getFirstNetworkInterfaceName(module);
        LOG.info("firstNetworkInterfaceName {}", firstNetworkInterfaceName);
        if (firstNetworkInterfaceName == null) {
            return;
        }
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                LOG.info("[{}]", line);
                if (line.contains(firstNetworkInterfaceName)) {
                    break;
                }
            }
            while ((line = bufferedReader.readLine()) != null) {
                LOG.info("firstNetworkInterfaceName: [{}]", line);
                if (line.contains("inet addr:")) {
                    String[] pList = line.split(" {2}");
                    for (String s : pList) {
                        LOG.info("s [{}]", s);
                        String[] p = s.trim().split(":");
                        // The Bcast part matches neither branch and is ignored.
                        if (p[0].toLowerCase().contains("mask")) {
                            params.put(NetPropertyType.SUBNET_MASK, p[1].trim());
                        }
                        else if (p[0].toLowerCase().contains("inet addr")) {
                            params.put(NetPropertyType.IP_ADDRESS, p[1].trim());
                        }
                    }
                    break;
                }
                else if (line.contains("lo    ")) {
                    break;
                }
            }
        }
    }

    private void getIpAddress(Map<NetPropertyType, String> params) throws IOException {
        if (!params.isEmpty()) {
            Process pro = Runtime.getRuntime().exec(new String[] { "route", "-n" });
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.contains("  UG  ")) {
                        while (line.contains("  ")) {
                            line = line.replace("  ", " ");
                        }
                        params.put(NetPropertyType.GATEWAY_IP_ADDRESS, line.split(" ")[1]);
                    }
                }
            }
        }
    }

    private void getDnsParams(Map<NetPropertyType, String> params) throws IOException {
        File file = new File("/etc/resolv.conf");
        if (file.exists()) {
            List<String> lines = FileUtils.readLines(file, Charset.defaultCharset());
            Iterator<String> dnsList = lines.stream()
                    .filter(s -> s.startsWith("nameserver"))
                    .map(s -> {
                        String[] p = s.split(" ");
                        return p.length > 1 ? p[1] : null;
                    })
                    .limit(2)
                    .iterator();
            if (dnsList.hasNext()) {
                params.put(NetPropertyType.PRIMARY_DNS, dnsList.next());
            }
            if (dnsList.hasNext()) {
                params.put(NetPropertyType.SECONDARY_DNS, dnsList.next());
            }
        }
    }

    /**
     * Returns the first space-separated word of the first ifconfig line that contains module
     * anywhere, e.g. "eth0" from "eth0      Link encap:Ethernet". Every line is tested, not only
     * interface headers. Returns null if nothing matches or ifconfig cannot be read.
     */
    public String getFirstNetworkInterfaceName(String module) {
        try {
            Process pro = Runtime.getRuntime().exec("ifconfig");
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    LOG.info("getFirstNetworkInterfaceName [{}]", line);
                    if (line.contains(module)) {
                        return line.split(" ")[0];
                    }
                }
            }
        }
        catch (IOException e) {
            LOG.error("Error during get ethernet params ", e);
        }
        return null;
    }

    /**
     * Read-modify-write of /opt/netcfg: sets one key to the new address, fills a blank mask from
     * the live settings when the address changes, then saves and commits. Any exception, such as
     * one from a null value, is only logged.
     */
    private void setNetProperty(NetPropertyType type, Inet4Address value) {
        try {
            Properties netProperties = loadNetProperties();
            netProperties.setProperty(type.getNixPropertyName(), value.getHostAddress());
            copyCurrentSubnetMaskIfEmpty(type, netProperties);
            saveAndCommitNetProperties(netProperties);
        }
        catch (Exception e) {
            LOG.warn("Unable to set {}", type, e);
        }
    }

    /**
     * Applies only to IP_ADDRESS when the stored mask key is absent or blank; the mask is then
     * taken from the live eth settings.
     */
    private void copyCurrentSubnetMaskIfEmpty(NetPropertyType type, Properties netProperties) {
        if (type == NetPropertyType.IP_ADDRESS &&
            StringUtils.isBlank(netProperties.getProperty(NetPropertyType.SUBNET_MASK.getNixPropertyName()))) {
            copyNetProperty(NetPropertyType.SUBNET_MASK, getCurrentIPParams("eth"), netProperties);
        }
    }

    /**
     * Missing values are stored as empty strings, since Properties rejects null values.
     */
    private void copyNetProperty(NetPropertyType property, Map<NetPropertyType, String> ipParams, Properties netProperties) {
        netProperties.setProperty(property.getNixPropertyName(), StringUtils.trimToEmpty(ipParams.get(property)));
    }

    /**
     * If the file is missing, enableDhcpService first writes a DHCP-only file and starts the
     * client, so the load reads that file. If that write failed, the read throws IOException.
     */
    private Properties loadNetProperties() throws IOException {
        Properties netProperties = new Properties();
        if (!Files.exists(ETH_CONFIG_FILE)) {
            enableDhcpService();
        }
        netProperties.load(new StringReader(FileUtils.readFileToString(ETH_CONFIG_FILE.toFile(), Charset.defaultCharset())));
        return netProperties;
    }

    /**
     * Сохранить настройки в постоянную память и сразу же применить их
     *
     * @param ethProperty
     *         -- новые параметры
     */
    public void saveAndCommitNetProperties(Properties ethProperty) throws IOException {
        // Properties.store adds a timestamp comment line and escapes special characters. The text
        // then overwrites the file in the platform charset.
        StringWriter sw = new StringWriter();
        ethProperty.store(sw, null);
        FileUtils.write(ETH_CONFIG_FILE.toFile(), sw.toString(), Charset.defaultCharset());
        // Runs cash save once per call, after the file is written.
        commitChanges();
    }

    @Override
    public String resolveUSBPort(String port, USBDeviceType typeDevice) {
        // Retry is allowed, so one rule may be added and the lookup repeated.
        return resolveUSBPort(port, typeDevice, true);
    }

    /**
     * Определяет порт для устройства указанного типа.<br>
     * Аппаратные порты (ttyS) возвращаются без изменений. Для сканера ищется уже существующая символическая ссылка на
     * <code>port</code>, для остальных типов устройств - символическая ссылка типа устройства. Если ссылки нет, то в
     * файл правил udev для этого типа устройства добавляется правило на основании данных устройства, после чего
     * определение порта повторяется один раз.<br>
     * При ошибке функция возвращает null.
     *
     * @param port
     *         порт к которому подключено устройство ( например /dev/ttyACM0 или /dev/ttyACM2 )
     * @param typeDevice
     *         тип устройства, для которого пересчитывается порт
     * @param recurse
     *         повторить определение порта после добавления правила
     *
     * @return пересчитанный порт
     */
    public String resolveUSBPort(String port, USBDeviceType typeDevice, boolean recurse) {
        try {
            // A null port skips this check. E.g. "/dev/ttyS1" matches and is returned as it is.
            if (Optional.ofNullable(port).map(p -> p.matches(HARDWARE_PORT_REGEXP)).orElse(false)) {
                return port;
            }

            // For scanners, a link counts only if its name starts with the type's link name and it
            // points to this exact port.
            if (typeDevice == USBDeviceType.SCANNER) {
                String result = findReadyPort(port, typeDevice);
                if (result != null) {
                    return result;
                }
            }

            // For other types the fixed link is accepted as soon as it exists, whatever port it
            // points to.
            if (typeDevice != USBDeviceType.SCANNER && Files.exists(typeDevice.getSymLinkPath())) {
                return typeDevice.getSymLinkString();
            }

            StopTimer timer = new StopTimer();
            // E.g. "/dev/ttyACM2" gives "ttyACM2". A port without "/dev/" gives an empty name;
            // getDevice then throws, and the method returns null.
            String portName = StringUtils.substringAfter(port, "/dev/");
            ACMDevice acmDevice = getDevice(portName).setTypeDevice(typeDevice);
            LOG.debug("Found an acmDevice {} in {}", acmDevice, timer.getElapsedTimeAsString());
            addRuleForDeviceIfNeed(acmDevice, typeDevice, port);
            LOG.debug("Resolve the USB port complete in {}", timer.getElapsedTimeAsString());
            // The retry passes false, so the second pass returns the original port when no link
            // has appeared.
            if (!recurse) {
                return port;
            }
            return resolveUSBPort(port, typeDevice, false);
        }
        catch (Exception e) {
            LOG.error("Can't resolve USB port", e);
            return null;
        }
    }

    /**
     * Searches only the direct children of the link's folder, following links, for a symbolic link
     * whose name starts with the type's link name and whose target equals port. A relative target
     * is resolved against the link's folder, e.g. target ttyACM2 inside /dev becomes /dev/ttyACM2.
     * Returns the link path, or null if none matches or any error occurs.
     */
    @Nullable
    private static String findReadyPort(String port, USBDeviceType typeDevice) {
        try (Stream<Path> stream = Files.find(typeDevice.getSymLinkPath().getParent(), 1, (p, attrs) ->
                Files.isSymbolicLink(p)
                        && StringUtils.startsWith(p.getFileName().toString(), typeDevice.getSymLink())
                        && port.equals(FilesUtils.readSymbolicLink(p, px -> p.getParent().resolve(px).toString())),
                FileVisitOption.FOLLOW_LINKS)) {
            return stream
                    .findFirst()
                    .map(Path::toString)
                    .orElse(null);
        }
        catch (Exception e) {
            LOG.warn("Can't find ready port {} for {}. {}.Message is '{}'", port, typeDevice, e.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }

    /**
     * Chooses the reader by port-name prefix, ignoring case: sysfs for ttyACM, udevadm for ttyUSB.
     * Any other name throws.
     */
    @NotNull
    private static ACMDevice getDevice(String portName) throws Exception {
        if (StringUtils.startsWithIgnoreCase(portName, "ttyACM")) {
            return getACMDevice(portName);
        }
        else if (StringUtils.startsWithIgnoreCase(portName, "ttyUSB")) {
            return getUSBDevice(portName);
        }
        else {
            throw new Exception("Info for " + portName + " not found");
        }
    }

    /**
     * Asks udevadm for the device's sysfs path, then reads the attribute dump of its parent chain.
     * Reading starts after a "looking at" header and runs until a blank line ends a block that
     * gave a vendor or product ID; a block with neither is skipped by waiting for the next header.
     * Any failure is rethrown as one generic "not found" exception after logging.
     */
    @NotNull
    private static ACMDevice getUSBDevice(String portName) throws Exception {
        try {
            // Same first-use setup as in execCommand, since this method calls CMD directly.
            if (CMD == null) {
                CMD = VikiBundleManager.getBeanOptional(CommandLine.class).orElse(new CommandLineService());
            }

            String param = CMD.execCommand(String.format("udevadm info -q path -n /dev/%s", portName)).stream().findFirst().orElse(null);
            if (param == null) {
                throw new Exception("Info for " + portName + " not found");
            }
            List<String> console = new ArrayList<>();
            try {
                // A CommandLineException is ignored, so any output already collected through the
                // console::add callback is still parsed. Empty output fails below.
                CMD.execCommand(String.format("udevadm info -a -p %s", param), 10000, console::add);
            }
            catch (CommandLineException e) {
                // Do nothing
            }
            if (console.isEmpty()) {
                throw new Exception("Info for " + portName + " not found");
            }
            String idVendor = null;
            String idProduct = null;
            String manufacturer = null;
            String product = null;
            boolean startRead = false;
            for (String line : console) {
                if (line.contains("looking at ")) {
                    startRead = true;
                    continue;
                }
                else if (!startRead) {
                    continue;
                }
                if (StringUtils.contains(line, "ATTRS{idVendor}")) {
                    // E.g. the line ATTRS{idVendor}=="1a2b" gives 1a2b; a later matching line
                    // overwrites the earlier value.
                    idVendor = StringUtils.substringBetween(line, "ATTRS{idVendor}==\"", "\"");
                }
                if (StringUtils.contains(line, "ATTRS{idProduct}")) {
                    idProduct = StringUtils.substringBetween(line, "ATTRS{idProduct}==\"", "\"");
                }
                if (StringUtils.contains(line, "ATTRS{manufacturer}")) {
                    manufacturer = StringUtils.substringBetween(line, "ATTRS{manufacturer}==\"", "\"");
                }
                if (StringUtils.contains(line, "ATTRS{product}")) {
                    product = StringUtils.substringBetween(line, "ATTRS{product}==\"", "\"");
                }
                if (StringUtils.isBlank(line)) {
                    if (idVendor != null || idProduct != null) {
                        break;
                    }
                    else {
                        startRead = false;
                    }
                }
            }
            ACMDevice acmDevice = new ACMDevice(idVendor, idProduct)
                    .setProductName(product)
                    .setManufacturer(manufacturer);
            Matcher kernelMatcher = KERNEL_PATTERN.matcher("ttyUSB0");
            if (kernelMatcher.matches()) {
                acmDevice.setKernel(kernelMatcher.group(KERNEL));
            }
            LOG.debug("Result:\n" + String.join("\n", console));
            return acmDevice;
        }
        catch (Exception e) {
            LOG.error("For port {} has {}.message is '{}'", portName, e.getClass().getSimpleName(), e.getMessage());
            throw new Exception("Info for " + portName + " not found");
        }
    }

    /**
     * Finds the sysfs folder that holds the IDs. If a link named after the port exists under
     * device/driver, its target is read; otherwise the parent of the tty's device folder is used.
     * An IOException becomes the generic "not found" exception.
     */
    @NotNull
    private static ACMDevice getACMDevice(String portName) throws Exception {
        try {
            Path path = Paths.get("/sys", "class", "tty", portName, "device", "driver", portName);
            if (Files.exists(path)) {
                return readACMDevice(Files.readSymbolicLink(path), portName);
            }
            else {
                path = Paths.get("/sys", "class", "tty", portName, "device", "..");
                return readACMDevice(path, portName);
            }
        }
        catch (IOException e) {
            LOG.error("For port {} has {}.message is '{}'", portName, e.getClass().getSimpleName(), e.getMessage());
            throw new Exception("Info for " + portName + " not found");
        }
    }

    /**
     * Requires idVendor and idProduct files in path and reads the first line of each, plus product
     * and manufacturer when those files exist. The kernel prefix comes from the port name, e.g.
     * ttyACM0 gives ttyACM. Each missing required item throws its own message.
     */
    private static ACMDevice readACMDevice(Path path, String portName) throws Exception {
        if (Files.notExists(path)) {
            throw new Exception("Info for " + portName + " not found");
        }
        if (Files.notExists(path.resolve("idVendor"))) {
            throw new Exception("Vendor ID for " + portName + " not found");
        }
        if (Files.notExists(path.resolve("idProduct"))) {
            throw new Exception("Product ID for " + portName + " not found");
        }

        ACMDevice acmDevice = new ACMDevice(Files.readAllLines(path.resolve("idVendor")).iterator().next(),
                                            Files.readAllLines(path.resolve("idProduct")).iterator().next())
                .setProductName(Files.exists(path.resolve("product")) ? Files.readAllLines(path.resolve("product")).iterator().next() : null)
                .setManufacturer(Files.exists(path.resolve("manufacturer")) ? Files.readAllLines(path.resolve("manufacturer")).iterator().next() : null);
        Matcher kernelMatcher = KERNEL_PATTERN.matcher(portName);
        if (kernelMatcher.matches()) {
            acmDevice.setKernel(kernelMatcher.group(KERNEL));
        }
        return acmDevice;
    }

    /**
     * Добавялет правило идентификации для устройства
     * @param acmDevice -- присутствующий ACM девайс
     * @param typeDevice -- тип ACM девайса
     * @param port -- текущий порт
     * @throws IOException исключительная ситуация
     */
    private void addRuleForDeviceIfNeed(ACMDevice acmDevice, USBDeviceType typeDevice, String port) throws IOException {
        // A mutable copy is needed because addRuleForAcmDevice adds to this list before writing it
        // back.
        List<String> rules = typeDevice.getFile().exists() ?
                             new ArrayList<>(FileUtils.readLines(typeDevice.getFile(), StandardCharsets.UTF_8)) :
                             new ArrayList<>();
        if (hasRuleForAcmDevice(acmDevice, rules)) {
            LOG.debug("Rule for idVendor={} and idProduct={} already exists in {}",
                      acmDevice.getVendorId(), acmDevice.getProductId(), typeDevice.getPath().toAbsolutePath().normalize());
        }
        else {
            addRuleForAcmDevice(acmDevice, rules, port);
        }
    }

    /**
     * Проверяет существует ли правило для данного ACM-девайса в системе
     * @param acmDevice исследуемый ACM-девайс
     * @param rules текущий набор правил
     * @return {@code true} - если такое правило существует<br> {@code false} - в прочих случаях
     */
    public static boolean hasRuleForAcmDevice(ACMDevice acmDevice, List<String> rules) {
        // Only lines starting with SUBSYSTEMS are parsed; a match is decided by ACMDevice.equals.
        return rules.stream()
                .filter(s -> StringUtils.startsWithAny(s, "SUBSYSTEMS"))
                .map(ACMDevice::ofRules)
                .anyMatch(acmDevice::equals);
    }

    /**
     * Дополняет набор правил правилом для текущего ACM-девайса и добавляет его в соответствующий файл
     * @param acmDevice целовое устройство
     * @param rules текущий набор правил
     * @param port текущий порт
     * @throws IOException исключительная ситуация
     */
    private static void addRuleForAcmDevice(ACMDevice acmDevice, List<String> rules, String port) throws IOException {
        USBDeviceType typeDevice = acmDevice.getTypeDevice();
        String ttySuffix = "";
        // With a non-blank suffix, the link name gets the kernel text after "tty" plus the suffix,
        // e.g. kernel ttyUSB with suffix 0 adds "USB0".
        if (StringUtils.isNotBlank(typeDevice.getSymLinkSuffix())) {
            ttySuffix = StringUtils.substringAfter(acmDevice.getKernel(), "tty") + typeDevice.getSymLinkSuffix();
        }
        // E.g. SUBSYSTEMS=="usb", ATTRS{idVendor}=="1a2b", ATTRS{idProduct}=="3c4d",
        // KERNEL=="ttyACM[0-9]*", SYMLINK+="<link><suffix>". The product clause is added only when
        // a product name was read.
        String rule = "SUBSYSTEMS==\"usb\", "
                + "ATTRS{idVendor}==\"" + acmDevice.getVendorId() + "\", "
                + "ATTRS{idProduct}==\"" + acmDevice.getProductId() + "\", "
                + Optional.ofNullable(acmDevice.getProductName()).map(productName -> "ATTRS{product}==\"" + productName + "\", ").orElse("")
                + "KERNEL==\"" + acmDevice.getKernel() + "[0-9]*\", "
                + "SYMLINK+=\"" + typeDevice.getSymLink() + ttySuffix + "\"";
        rules.add(rule);
        // The whole list, old lines plus the new rule, is written back to the type's file.
        FileUtils.writeLines(typeDevice.getFile(), StandardCharsets.UTF_8.name(), rules);
        LOG.debug("New rule line:\n\t{}\n\thas added to {}", rule, typeDevice.getAbsolutePath());
        // Reload and then trigger, each allowed up to one minute, so udev applies the new rule to
        // devices already attached.
        execCommand(RULES_RELOAD, 60000);
        execCommand(RULES_TRIGGER, 60000);
        LOG.debug("Rules reloaded");
        // The backup is refreshed and committed, so resolvePortsRules restores this rule later.
        backupRules();
        LOG.debug("Rules has backup");
        commitChanges();
        StopTimer t = new StopTimer();
        // Polls in 100 ms steps for at most 10 seconds, with findReadyPort for this port as the
        // condition; the elapsed time is logged.
        ThreadUtils.waitWhile(() -> findReadyPort(port, typeDevice) != null, Duration.ofMillis(100), Duration.ofSeconds(10));
        LOG.debug("New port appear in {}", t.getElapsedTimeAsString());
    }

    @Override
    public void backupPortsRules() {
        // Copies each type's rules file to the backup folder, then commits.
        backupRules();
        commitChanges();
    }

    @Override
    public void resolvePortsRules() {
        // An AtomicBoolean is used because the flag is set inside the forEach lambda, which cannot
        // assign a local variable.
        AtomicBoolean needToReloadRules = new AtomicBoolean();
        if (Files.notExists(RULES_BACKUP_PATH)) {
            LOG.warn("Can't resolve ports rules files because {} is not exists", RULES_BACKUP_PATH);
            return;
        }
        // Depth 1 also returns the backup folder itself, which the extension filter drops. Each
        // *.rules backup whose live copy in /etc/udev/rules.d is missing or has a different MD5 is
        // copied over it, and an error on one file does not stop the rest.
        try (Stream<Path> files = Files.walk(RULES_BACKUP_PATH, 1, FileVisitOption.FOLLOW_LINKS)){
            files.filter(backupFile -> FilenameUtils.isExtension(backupFile.toString(), "rules"))
                    .forEach(backupFile -> {
                        try {
                            Path existsFile = RULES_PATH.resolve(backupFile.getFileName());
                            if (!Files.exists(existsFile)) {
                                LOG.warn("Rules file {} is absent. Will be restored", existsFile.getFileName());
                                Files.copy(backupFile, existsFile, StandardCopyOption.REPLACE_EXISTING);
                                needToReloadRules.set(true);
                                LOG.info("Rules file {} was restored", existsFile.getFileName());
                            }
                            else {
                                String backupMD5 = BytesUtils.calcMD5(backupFile);
                                String existsMD5 = BytesUtils.calcMD5(existsFile);
                                if (!StringUtils.equalsIgnoreCase(backupMD5, existsMD5)) {
                                    LOG.warn("Rules file {} not equals with backup. Will be restored", existsFile.getFileName());
                                    Files.copy(backupFile, existsFile, StandardCopyOption.REPLACE_EXISTING);
                                    needToReloadRules.set(true);
                                    LOG.info("Rules file {} was restored", existsFile.getFileName());
                                }
                            }
                        }
                        catch (Exception e) {
                            LOG.warn("Can't process {}. {} is {}", backupFile.getFileName(), e.getClass().getSimpleName(), e.getMessage());
                        }
                    });
        }
        catch (IOException e) {
            LOG.warn("Can't resolve ports rules files. {} is {}", e.getClass().getSimpleName(), e.getMessage());
        }
        // The rules fix runs even if the walk failed, and a change made by it alone is enough to
        // trigger a reload.
        if (fixVikiPrintRules() && !needToReloadRules.get()) {
            needToReloadRules.set(true);
        }
        // Backing up after the restore and fix makes the backup match the live files, including
        // the corrected rule.
        backupRules();
        if (needToReloadRules.get()) {
            LOG.info("Some rules files was restored. Rules will be reloaded");
            execCommand(RULES_RELOAD, 60000);
            execCommand(RULES_TRIGGER, 60000);
            LOG.info("Rules was successfully reloaded");
        }
    }

    /**
     * Бэкапит текущие правила
     */
    private static void backupRules() {
        // Creates the backup folder relative to the working directory if needed, then copies each
        // USBDeviceType's rules file into it under the same name. A failed copy stops the
        // remaining copies and is logged as a warning.
        try {
            if (Files.notExists(RULES_BACKUP_PATH)) {
                Files.createDirectories(RULES_BACKUP_PATH);
            }
            for (USBDeviceType value : USBDeviceType.values()) {
                Files.copy(value.getPath(), RULES_BACKUP_PATH.resolve(value.getPath().getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e) {
            LOG.warn("Can't backup ports rules files. Exception is {}", e.getMessage());
        }
    }

    /**
     * Исправляет проблему попадания ложного порта в правила кассы VikiPRINT
     *
     * @return {@code true} - если правила были исправлены и сохранены
     */
    public static boolean fixVikiPrintRules() {
        // Replaces each line of 99-crystals.rules that mentions the usbPIRIT0 link but lacks the
        // product string used below with one fixed rule that also sets the device name. Returns
        // true only when CSStringUtils.replaceIf reports a replacement and the file has been
        // rewritten. A missing file or any other error returns false.
        try {
            File rules = RULES_PATH.resolve("99-crystals.rules").toFile();
            List<String> lines = FileUtils.readLines(rules, StandardCharsets.UTF_8);
            if (!CSStringUtils.replaceIf(lines, s ->
                    StringUtils.contains(s, "usbPIRIT0") && !StringUtils.contains(s, "STM32 Virtual ComPort  in FS Mode"),
                    s -> "SUBSYSTEMS==\"usb\", "
                            + "ATTRS{idVendor}==\"0483\", "
                            + "ATTRS{idProduct}==\"5740\", "
                            + "ATTRS{product}==\"STM32 Virtual ComPort  in FS Mode\", "
                            + "KERNEL==\"ttyACM[0-9]*\", "
                            + "NAME=\"ttyUSB%M%m\", "
                            + "SYMLINK+=\"usbPIRIT0\"")) {
                // Nothing was replaced, so the file is not rewritten.
                return false;
            }
            FileUtils.writeLines(rules, StandardCharsets.UTF_8.name(), lines);
            return true;
        }
        catch (Exception e) {
            LOG.warn("Can't fix VikiPrint rules. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            return false;
        }
    }
}
