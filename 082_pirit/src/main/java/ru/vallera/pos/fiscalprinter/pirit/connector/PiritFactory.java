/*
 * Chooses a serial or network connector from a port string. Values starting with TCP or WIFI are
 * read as host:port and get a TCP connector; anything else is treated as a serial device name.
 * When the host part is missing, the host is a fixed default on Linux. On other systems it is read
 * from the output of a netsh command, with the same default as fallback.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.SerialPortUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.commandline.CommandLine;

/**
 * Фабрика для создания объекта типа {@link IPiritConnector}
 */
public class PiritFactory {
    private static final Logger log = LoggerFactory.getLogger(PiritFactory.class);

    private static final int DEFAULT_PPP_PORT = 50003;

    private static final String DEFAULT_PPP_HOST = "1.1.1.2";

    /**
     * Captures the start and end addresses of a range line in the netsh output; only group 2, the
     * end address, is used as the host.
     */
    private static final Pattern RANGE_IP = Pattern.compile("\\s+(\\d+.\\d+.\\d+.\\d+)\\s+[-]\\s+(\\d+.\\d+.\\d+.\\d+)");

    public IPiritConnector getConnector(String port, boolean disablePing, int baudRate) {
        if (!StringUtils.startsWithAny(port, "TCP", "WIFI")) {
            // Serial names pass through the Linux-specific resolver with the /dev/usb prefix
            // before the COM connector is built.
            return new PiritConnectorCom(SerialPortUtils.resolveLinuxSpecificPort(port, "/dev/usb"), disablePing, baudRate);
        } else {
            // Each removeStart strips only a leading prefix, TCP first and then WIFI.
            String[] split = StringUtils.split(StringUtils.removeStart(StringUtils.removeStart(port, "TCP"), "WIFI"), ":");
            String tcpHost = split.length > 0 ? split[0] : getPPPHost();
            int tcpPort = split.length > 1 ? Integer.parseInt(split[1]) : DEFAULT_PPP_PORT;

            return new PiritConnectorTcp(tcpHost, tcpPort);
        }
    }

    private String getPPPHost() {
        if (SystemUtils.IS_OS_LINUX) {
            return DEFAULT_PPP_HOST;
        } else {
            try {
                CommandLine cmd = VikiBundleManager.getBean(CommandLine.class);
                // Without a CommandLine bean the command cannot run, so the default host is used.
                if (cmd == null) {
                    return DEFAULT_PPP_HOST;
                }
                List<String> res = cmd.execCommand("netsh ras ip show config");
                // Takes the first output line whose whole text matches RANGE_IP; if no line
                // matches, the default host is returned.
                return res.stream().map(s -> {
                    Matcher matcher = RANGE_IP.matcher(s);
                    if (matcher.matches()) {
                        return matcher.group(2);
                    } else {
                        return null;
                    }
                }).filter(Objects::nonNull).findFirst().orElse(DEFAULT_PPP_HOST);
            } catch (Exception e) {
                // Any failure while running or parsing the command is logged, and null is returned
                // as the host.
                log.error("", e);
                return null;
            }
        }
    }

}
