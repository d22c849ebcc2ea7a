/*
 * Defines the contract for controlling the ComProxy service on the host and picks an
 * implementation by operating system. Interface fields are implicitly static, so every
 * implementation shares the logger, the TCP helper and the cached info. getInfo builds on
 * getState: it asks the running service for its info over TCP and keeps the first successful
 * answer.
 */
package ru.cynelin.start.services.comproxy;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.info.ComProxyTcpHelper;
import ru.cynelin.start.services.comproxy.info.domain.ComProxyInfoData;
import ru.cynelin.start.services.comproxy.info.domain.ComProxyInfoRequest;

public interface ComProxyHelper {
    Logger log = LoggerFactory.getLogger(ComProxyHelper.class);
    ComProxyTcpHelper helper = new ComProxyTcpHelper();
    AtomicReference<ComProxyInfoData> comProxyInfoData = new AtomicReference<>();

    /**
     * Windows gets ComProxyWindowsHelper and every other OS gets the Linux helper; SystemUtils
     * fixes the flag when its class loads.
     */
    static ComProxyHelper getNativeHelper(CommandLine commandLine) {
        return SystemUtils.IS_OS_WINDOWS ? new ComProxyWindowsHelper(commandLine) : new ComProxyLinuxHelper(commandLine);
    }

    /**
     * Does nothing by default, so an implementation that cannot update just ignores the call.
     */
    default void update(Path path, Consumer<String> messageListener) {}
    ServiceInfo getState();
    ServiceHelper.ServicePorts getPorts();
    Path getServicePath();
    int getBaudRate();
    void start();
    void stop();
    void disable();

    // Only a successful response is cached; otherwise an empty info object is returned
    default ComProxyInfoData getInfo() {
        // Once a response is cached it is returned unchanged, even if the service later stops;
        // only an empty cache leads to a query.
        if (comProxyInfoData.get() == null) {
            try {
                if (getState().getServiceState() != ServiceState.RUNNING) {
                    return new ComProxyInfoData();
                }
                ComProxyInfoData response = helper.getRequestForObject(new ComProxyInfoRequest(ComProxyInfoData.class, ""));

                // A non-zero status becomes an exception, so the catch below logs it and returns
                // an empty object without caching anything.
                if (response.getStatus() != 0) {
                    throw new BaseServerException("", response.getStatus());
                }

                return comProxyInfoData.updateAndGet(oldValue -> response);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return new ComProxyInfoData();
            }
        }

        return comProxyInfoData.get();
    }
}
