/*
 * Controls ComProxy on Linux by running its bundled script with status, start and stop arguments
 * through CommandLine, each call bounded by TIMEOUT. It reads the serial port layout from the
 * ComProxy.ini next to the script. getState turns the script output into a ServiceState, and
 * getPorts parses the ini once and caches the result in an instance field. Every path is relative,
 * so it resolves against the process working directory.
 */
package ru.cynelin.start.services.comproxy;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.DeviceInfo;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;

class ComProxyLinuxHelper implements ComProxyHelper {
    private static final Logger log = LoggerFactory.getLogger(ComProxyLinuxHelper.class);

    private static final String COMPROXY_SRV = "bin/armhf/comproxy/comproxy";
    private static final String STATUS_COMMAND = "bin/armhf/comproxy/comproxy status";
    private static final String START_COMMAND = "bin/armhf/comproxy/comproxy start";
    private static final String STOP_COMMAND = "bin/armhf/comproxy/comproxy stop";
    private static final long TIMEOUT = 10_000;

    private final CommandLine commandLine;

    /**
     * Null until the first getPorts call; after that it holds either the parsed ports or
     * ServicePorts.empty.
     */
    private ServiceHelper.ServicePorts comProxyPorts;

    public ComProxyLinuxHelper(CommandLine commandLine) {
        this.commandLine = commandLine;
    }

    @Override
    public ServiceInfo getState() {
        // Only the first output line is read: [" 1 "] trims to "1" and gives RUNNING, ["0"] gives
        // STOPPED, and an empty list gives NOT_INSTALLED.
        try {
            // First output line "1" means running; no output means not installed
            return new ServiceInfo().setServiceState(commandLine.execCommand(STATUS_COMMAND, TIMEOUT)
                .stream()
                .findFirst()
                .map(s -> StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(s), "1") ? ServiceState.RUNNING : ServiceState.STOPPED)
                .orElse(ServiceState.NOT_INSTALLED));
        } catch (CommandLineException e) {
            // A failing status command counts as STOPPED, not NOT_INSTALLED, so
            // ComProxyService.updateState still goes on to check the ports.
            log.warn("Can't get state of ComProxy, use default STOPPED", e);
            return new ServiceInfo().setServiceState(ServiceState.STOPPED);
        }
    }

    @Override
    public ServiceHelper.ServicePorts getPorts() {
        if (comProxyPorts == null) {
            SafeConfiguration serviceConfig = loadProperties(Paths.get("bin", "armhf", "comproxy", "ComProxy.ini"));

            // Set before loading, so a missing or unreadable ini is cached as empty and is not
            // read again on later calls.
            comProxyPorts = ServiceHelper.ServicePorts.empty;
            if (serviceConfig != null) {
                final HashMap<String, String> notUsedPorts = new HashMap<>();
                // virtual_port is always reported as /dev/ttyS90 and is not read from the ini.
                notUsedPorts.put("virtual_port", "/dev/ttyS90");

                // When pos_port is absent it falls back to /dev/ttyS91 on devices with a printer
                // and to /dev/ttyACM0 otherwise; physical_port is taken from the ini as it is.
                comProxyPorts = new ServiceHelper.ServicePorts(
                    StringUtils.defaultString(serviceConfig.getString("pos_port"), DeviceInfo.getInfo().hasPrinter() ? "/dev/ttyS91" : "/dev/ttyACM0"),
                    serviceConfig.getString("physical_port"),
                    notUsedPorts
                );
            }
        }

        return comProxyPorts;
    }

    /**
     * Returns null instead of throwing, and getPorts relies on that null to fall back to empty
     * ports.
     */
    private SafeConfiguration loadProperties(Path path) {
        try {
            return SafeConfiguration.create(path, false);
        } catch (Exception e) {
            log.error("Unable to load properties from path {}", path, e);
        }

        return null;
    }

    @Override
    public void start() {
        try {
            // The script output is ignored; only a CommandLineException is reported, as a warning.
            commandLine.execCommand(START_COMMAND, TIMEOUT);
        } catch (CommandLineException e) {
            log.warn("Can't start ComProxy", e);
        }
    }

    @Override
    public void stop() {
        try {
            commandLine.execCommand(STOP_COMMAND, TIMEOUT);
        } catch (CommandLineException e) {
            log.warn("Can't stop ComProxy", e);
        }
    }

    @Override
    public void disable() {
        // Disabling only stops the service; nothing else is changed.
        stop();
    }

    @Override
    public Path getServicePath() {
        return Paths.get("bin", "armhf", "comproxy");
    }

    @Override
    public int getBaudRate() {
        // A fixed value, not read from ComProxy.ini.
        return 57600;
    }
}
