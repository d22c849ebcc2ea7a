/*
 * Reports and changes the Windows service VikiDriver through command-line tools. getState runs one
 * wmic query and caches the parsed start mode, state and executable folder until resetState.
 * start, stop and disable run sc commands through exec, which clears that cache and the cached
 * ports, so the next getState or getPorts asks again.
 */
package ru.cynelin.start.services.driver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ServiceHelper;
import ru.cynelin.start.services.comproxy.ServiceInfo;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;

/**
 * VikiDriver installed as the Windows service "VikiDriver", queried with wmic and driven with sc.
 */
class VikiDriverWindowsHelper implements VikiDriverHelper {
  /**
   * The /value form prints one Key=Value line per property, which getState parses line by line.
   */
  private static final String QUERY = "wmic service where (name=\"VikiDriver\") get State,StartMode,PathName /value";
  private static final long TIMEOUT = 60_000L;

  private final CommandLine commandLine;
  private ServiceInfo state;
  private Path servicePath;
  private ServiceHelper.ServicePorts ports;

  VikiDriverWindowsHelper(CommandLine commandLine) {
    this.commandLine = commandLine;
  }

  @Override
  public synchronized ServiceInfo getState() {
    // A failed query, or output without a State line, leaves NOT_INSTALLED, and that result is
    // cached too, so nothing retries before resetState.
    if (state == null) {
      var info = new ServiceInfo().setServiceState(ServiceState.NOT_INSTALLED);
      try {
        List<String> lines = commandLine.execCommand(QUERY, TIMEOUT);
        for (String line : lines) {
          // Takes the text after the first '='; a line without '=' gives an empty value.
          String value = StringUtils.trimToEmpty(StringUtils.substringAfter(line, "="));
          if (StringUtils.startsWithIgnoreCase(line, "StartMode=")) {
            info.setServiceStartMode(ServiceStartMode.ofString(value));
          } else if (StringUtils.startsWithIgnoreCase(line, "State=")) {
            info.setServiceState(ServiceState.ofString(value));
          } else if (StringUtils.startsWithIgnoreCase(line, "PathName=") && !value.isEmpty()) {
            // The quotes are stripped and the file name is dropped, so "C:\Viki\viki.exe" gives
            // C:\Viki; resetState does not clear this field.
            servicePath = Paths.get(StringUtils.strip(value, "\"")).getParent();
          }
        }
      } catch (CommandLineException e) {
        log.warn("Can't get state of VikiDriver", e);
      }
      state = info;
    }
    return state;
  }

  @Override
  public synchronized void resetState() {
    state = null;
  }

  @Override
  public void start() {
    exec("sc config VikiDriver start=auto", "sc start VikiDriver");
  }

  @Override
  public void stop() {
    exec("sc stop VikiDriver");
  }

  @Override
  public void disable() {
    exec("sc config VikiDriver start=disabled", "sc stop VikiDriver");
  }

  /**
   * Commands run in order, and the first failure skips the rest, so if sc config fails in start,
   * sc start is never run.
   */
  private void exec(String... commands) {
    try {
      for (String command : commands) {
        commandLine.execCommand(command, TIMEOUT);
      }
    } catch (CommandLineException e) {
      log.warn("Can't run {}", String.join(", ", commands), e);
    } finally {
      // Runs after success and failure alike.
      resetState();
      ports = null;
    }
  }

  @Override
  public ServiceHelper.ServicePorts getPorts() {
    if (ports == null) {
      ports = new ServiceHelper.ServicePorts(detectPort(), getPhysicalPort(), new HashMap<>());
    }
    return ports;
  }

  @Override
  public Path getServicePath() {
    getState();
    return servicePath;
  }

  @Override
  public boolean exists() {
    return getState().getServiceState() != ServiceState.NOT_INSTALLED;
  }
}
