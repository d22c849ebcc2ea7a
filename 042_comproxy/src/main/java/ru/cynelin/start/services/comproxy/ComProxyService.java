/*
 * Wraps the OS-specific ComProxyHelper behind DriverService, choosing the helper once in the
 * constructor. Construction runs updateState, which only logs the current state and port layout
 * and never throws. start, stop, getState and getStartMode are synchronized on the service
 * instance. Ports, paths, version, disable and update pass straight to the helper.
 */
package ru.cynelin.start.services.comproxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.semver.Version;
import ru.cynelin.start.services.DriverService;
import ru.cynelin.start.services.commandline.CommandLine;

public class ComProxyService implements DriverService {
    public static final Version ALLOW_BINARY_VERSION = Version.of(2, 3, 7);
    private static final Logger log = LoggerFactory.getLogger(ComProxyService.class);

    private final ComProxyHelper nativeHelper;

    public ComProxyService(CommandLine commandLine) {
        this.nativeHelper = ComProxyHelper.getNativeHelper(commandLine);
        updateState();
    }

    public void updateState() {
        ServiceState state;
        try {
            state = nativeHelper.getState().getServiceState();
            log.debug("state of ComProxy is {}", state);
        } catch (Exception e) {
            log.error("Error on get state of ComProxy", e);
            // Any failure while reading the state is treated as not installed, which skips the
            // port check below.
            state = ServiceState.NOT_INSTALLED;
        }

        if (state == ServiceState.NOT_INSTALLED) {
            return;
        }

        try {
            ServiceHelper.ServicePorts ports = nativeHelper.getPorts();
            log.debug("ports of ComProxy are {}, baudrate {}", ports, nativeHelper.getBaudRate());
            // Invalid ports are only logged; the service is neither stopped nor flagged.
            if (!ports.isValid()) {
                log.error("Invalid ports of ComProxy");
            }
        } catch (Exception e) {
            log.error("Error on get ports of ComProxy", e);
        }
    }

    public synchronized void start() {
        nativeHelper.start();
    }

    public synchronized void stop() {
        nativeHelper.stop();
    }

    public synchronized ServiceState getState() {
        return nativeHelper.getState().getServiceState();
    }

    public synchronized ServiceStartMode getStartMode() {
        return nativeHelper.getState().getServiceStartMode();
    }

    public ServiceHelper.ServicePorts getPorts() {
        return nativeHelper.getPorts();
    }

    public int getBaudRate() {
        return nativeHelper.getBaudRate();
    }

    public Path getServicePath() {
        return nativeHelper.getServicePath();
    }

    /**
     * Runs a fresh status query on every call, because getState is not cached.
     */
    public boolean isInstalled() {
        return getState() != ServiceState.NOT_INSTALLED;
    }

    public boolean exists() {
        Path path = getServicePath();
        // Checks the helper's directory on disk, whether or not the service is installed or
        // running.
        return path != null && Files.exists(path);
    }

    public void disable() {
        nativeHelper.disable();
    }

    public Version getComProxyVersion() {
        // Goes through the shared info cache, so the version comes from the first successful
        // query. When the service is not running, an empty info object is asked for its version.
        return nativeHelper.getInfo().getVersion();
    }

    public void update(Path path, Consumer<String> messageListener) {
        nativeHelper.update(path, messageListener);
    }
}
