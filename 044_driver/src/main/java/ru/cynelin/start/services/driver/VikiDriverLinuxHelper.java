/*
 * Linux control of VikiDriver goes through the viki_driver script under bin/armhf/VikiService, a
 * path relative to the working directory. Enabling and disabling rename the folder between
 * VikiService and VikiServiceBeta, so the script exists only while the service is enabled. State
 * comes from parsing the script's status output. The port pair is cached in a field that start and
 * stop clear.
 */
package ru.cynelin.start.services.driver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.utils.FilesUtils;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ServiceHelper;
import ru.cynelin.start.services.comproxy.ServiceInfo;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class VikiDriverLinuxHelper implements VikiDriverHelper {
  private static final Logger log = LoggerFactory.getLogger(VikiDriverLinuxHelper.class);
  private static final Path BASE_PATH = Paths.get("bin", "armhf");
  private static final Path SERVICE_PATH = BASE_PATH.resolve("VikiService");
  private static final Path SERVICE_PATH_BETA = BASE_PATH.resolve("VikiServiceBeta");
  private static final Path SCRIPT_PATH = SERVICE_PATH.resolve("viki_driver");
  private static final Path VIKIDRIVER_CONFIG_PATH = SERVICE_PATH.resolve("config.ini");

  private static final String STATUS_COMMAND = SCRIPT_PATH + " status";
  private static final String START_COMMAND = SCRIPT_PATH + " start";
  private static final String STOP_COMMAND = SCRIPT_PATH + " stop";

  private static final long TIMEOUT = 10000L;
  private static final Duration START_TIMEOUT = Duration.ofMinutes(1);
  private static final Duration STOP_TIMEOUT = Duration.ofSeconds(30);

  private final CommandLine commandLine;
  private ServiceHelper.ServicePorts vikiDriverPorts;

  public VikiDriverLinuxHelper(CommandLine commandLine) {
    this.commandLine = commandLine;
  }

  @Override
  public boolean exists() {
    // Either folder name counts, so a disabled installation still exists.
    return Files.exists(SERVICE_PATH_BETA) || Files.exists(SERVICE_PATH);
  }

  @Override
  public void resetState() {}

  @Override
  public ServiceInfo getState() {
    var info = new ServiceInfo();
    try {
      // When installed, the start mode is always reported as AUTO; only the running state is
      // queried.
      return isInstalled()
          ? info
          .setServiceStartMode(ServiceStartMode.AUTO)
          .setServiceState(getServiceInfo().getServiceState())
          : info.setServiceState(ServiceState.NOT_INSTALLED);
    } catch (CommandLineException e) {
      log.warn("Can't get state of VikiDriver, use default STOPPED", e);
      // A failed status call is reported as NOT_INSTALLED.
      return new ServiceInfo().setServiceState(ServiceState.NOT_INSTALLED);
    }
  }

  @Override
  public String getPhysicalPort() {
    var port = VikiDriverHelper.super.getPhysicalPort();
    // Adds the device prefix when missing: ttyS0 becomes /dev/ttyS0, while /dev/ttyS0 and null
    // stay as they are.
    return port == null || StringUtils.startsWithIgnoreCase(port, "/dev/") ? port : "/dev/" + port;
  }

  @Override
  public ServiceHelper.ServicePorts getPorts() {
    // Computed lazily once, since detection scans files, and reused until start or stop clears it.
    if (vikiDriverPorts == null) {
      this.vikiDriverPorts = new ServiceHelper.ServicePorts(detectPort(), getPhysicalPort(), new HashMap<>());
    }
    return vikiDriverPorts;
  }

  public boolean isInstalled() {
    // Requires both device support and the script; after disable the script's folder is renamed,
    // so this turns false.
    return DeviceInfo.isVikiDriverSupported() && Files.exists(SCRIPT_PATH);
  }

  @Override
  public void start() {
    try {
      // Renames the beta folder into place first, so the script exists before the state check.
      FilesUtils.renameFolder(SERVICE_PATH_BETA, SERVICE_PATH);
      vikiDriverPorts = null;
      if (getState().getServiceState() != ServiceState.RUNNING) {
        // The start script runs only if the service is not already running; readiness is then
        // awaited for up to one minute, and a timeout is logged, not thrown.
        commandLine.execCommand(START_COMMAND, TIMEOUT);
      }
      if (!awaitReady(START_TIMEOUT)) {
        log.warn("VikiDriver processes were started, but expected printer profile and TCP proxy were not ready in {} seconds", START_TIMEOUT.getSeconds());
      }
    } catch (CommandLineException e) {
      log.warn("Can't start VikiDriver", e);
    }
  }

  @Override
  public void stop() {
    try {
      commandLine.execCommand(STOP_COMMAND, TIMEOUT);
      // Polls the status every 500 ms for up to 30 seconds until it stops reporting RUNNING.
      var stopped = ThreadUtils.waitObject(
          () -> getState().getServiceState() != ServiceState.RUNNING ? Boolean.TRUE : null,
          READY_CHECK_INTERVAL,
          STOP_TIMEOUT);
      if (!Boolean.TRUE.equals(stopped)) {
        log.warn("VikiDriver is still running after stop timeout");
      }
    } catch (CommandLineException e) {
      log.warn("Can't stop VikiDriver", e);
    } finally {
      // Cleared even when the stop command fails, so ports are re-detected on next use.
      vikiDriverPorts = null;
    }
  }

  @Override
  public void disable() {
    // Stop runs while the script path still exists; renaming first would leave no script at
    // SCRIPT_PATH to call.
    stop();
    FilesUtils.renameFolder(SERVICE_PATH, SERVICE_PATH_BETA);
  }

  @Override
  public Path getServicePath() {
    return SERVICE_PATH;
  }

  private ServiceInfo getServiceInfo() throws CommandLineException {
    List<String> console = new LinkedList<>();
    // Lines from the return value take priority; lines passed to the callback serve as the
    // fallback, and the state is UNKNOWN if neither has a numeric line.
    List<String> strings = commandLine.execCommand(STATUS_COMMAND, TIMEOUT, console::add);
    return new ServiceInfo().setServiceState(getServiceState(strings, getServiceState(console, ServiceState.UNKNOWN)));
  }

  @NotNull
  private static ServiceState getState(String value) {
    // A numeric status line of 1 means RUNNING; any other number, such as 0, means STOPPED.
    return StringUtils.equals(StringUtils.trimToEmpty(value), "1") ? ServiceState.RUNNING : ServiceState.STOPPED;
  }

  private ServiceState getServiceState(Collection<String> strings, ServiceState defaultState) {
    // Only purely numeric lines count; an empty line is not numeric, so it is skipped.
    return strings.stream()
        .filter(StringUtils::isNumeric)
        .findFirst()
        .map(VikiDriverLinuxHelper::getState)
        .orElse(defaultState);
  }
}
