/*
 * Driver service facade for VikiDriver that delegates to the OS-specific helper. A notInstalled
 * flag, set by updateState in the constructor, short-circuits stop, getStartMode and
 * getVikiDriverVersion, and start clears it.
 */
package ru.cynelin.start.services.driver;

import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.semver.Version;
import ru.cynelin.start.services.DriverService;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ServiceHelper;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;

public class VikiDriverService implements DriverService {
  private static final Logger log = LoggerFactory.getLogger(VikiDriverService.class);

  private final VikiDriverHelper nativeHelper;
  /**
   * True after updateState saw NOT_INSTALLED or failed to read the state; start resets it.
   */
  private boolean notInstalled;

  public VikiDriverService(CommandLine commandLine) {
    this.nativeHelper = VikiDriverHelper.getNativeHelper(commandLine);
    updateState();
  }

  @Override
  public ServiceState getState(boolean reset) {
    // The helper's reset runs whatever the argument is.
    nativeHelper.resetState();
    return getState();
  }

  @Override
  public synchronized ServiceState getState() {
    return nativeHelper.getState().getServiceState();
  }

  @Override
  public void updateState() {
    ServiceState state;
    try {
      notInstalled = false;
      state = nativeHelper.getState().getServiceState();
      log.debug("state of VikiDriver is {}", state);
    } catch (Exception e) {
      // A failing state query is treated as not installed.
      log.error("Error on get state of VikiDriver", e);
      state = ServiceState.NOT_INSTALLED;
    }

    if (state == ServiceState.NOT_INSTALLED) {
      notInstalled = true;
      return;
    }
    try {
      // Port detection here only logs its results; an invalid or failing detection does not change
      // the flag.
      var ports = nativeHelper.getPorts();
      log.debug("ports of VikiDriver are {}, baudrate {}", ports, nativeHelper.getBaudRate());
      if (!ports.isValid()) {
        log.error("Invalid ports of VikiDriver");
      }
    } catch (Exception e) {
      log.error("Error on get ports of VikiDriver", e);
    }
  }

  @Override
  public synchronized ServiceStartMode getStartMode() {
    // Returns UNKNOWN while flagged, so isInstalled relies on the flag before asking the helper.
    return notInstalled ? ServiceStartMode.UNKNOWN : nativeHelper.getState().getServiceStartMode();
  }

  @Override
  public synchronized void start() {
    nativeHelper.start();
    notInstalled = false;
  }

  public boolean awaitReady(Duration timeout) {
    // Delegates to the helper's polling of service state, printer profile and TCP proxy.
    return nativeHelper.awaitReady(timeout);
  }

  @Override
  public synchronized void stop() {
    if (notInstalled) {
      return;
    }
    nativeHelper.stop();
  }

  @Override
  public int getBaudRate() {
    return 0;
  }

  @Override
  public void stopAndDisable() {
    // stop is skipped when flagged as not installed, but disable always runs.
    stop();
    disable();
  }

  public boolean isInstalled() {
    return getStartMode().isInstalled();
  }

  public Path getServicePath() {
    return nativeHelper.getServicePath();
  }

  public void disable() {
    nativeHelper.disable();
  }

  @Override
  public ServiceHelper.ServicePorts getPorts() {
    return nativeHelper.getPorts();
  }

  public Version getVikiDriverVersion() {
    // Null while flagged; otherwise read from config.ini through getInfo.
    return notInstalled ? null : nativeHelper.getInfo().getVersion();
  }

  @Override
  public String getName() {
    return "VikiDriver";
  }

  public boolean exists() {
    return nativeHelper.exists();
  }
}
