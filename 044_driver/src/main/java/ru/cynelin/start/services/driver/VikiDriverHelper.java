/*
 * Shared logic for the local VikiDriver printer service, with OS-specific control supplied by the
 * Windows or Linux implementation that getNativeHelper picks. Settings are read from ini printer
 * profiles in the service folder. A profile is chosen by a factory number cached in a static
 * reference that every implementation shares. detectPort and getPhysicalPort go through
 * getPropertyParam, and isReady combines service state, a profile check and a TCP connect for
 * awaitReady to poll.
 */
package ru.cynelin.start.services.driver;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.ini4j.Ini;

import ru.vallera.cash.settings.ModuleConfigDocument;
import ru.vallera.utils.CSStringUtils;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ServiceHelper;
import ru.cynelin.start.services.comproxy.ServiceInfo;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.start.services.domain.ServiceInfoData;
import ru.cynelin.utils.concurrent.ThreadUtils;

public interface VikiDriverHelper extends ServiceHelper {

  /**
   * Captures the ten digits before .ini as factoryNumber; for example, mini-10-0123456789.ini
   * yields 0123456789.
   */
  Pattern FILENAME_PATTERN =
      Pattern.compile(
          "((unknownprinter)|(vikiprint_.*)|(pirit.+)|(mini-10)|(mini_10))-(?<factoryNumber>\\d{10}).ini");

  String DEFAULT_HOST = "127.0.0.1";
  String DEFAULT_PORT = "50003";
  Duration READY_CHECK_INTERVAL = Duration.ofMillis(500);
  int TCP_CONNECT_TIMEOUT_MILLIS = 500;

  /**
   * Interface fields are implicitly static, so this is shared by all helpers; getFactoryNumber
   * fills it, or getPropertyParam does after picking a profile, and it stays null until then.
   */
  AtomicReference<String> factoryNumber = new AtomicReference<>();

  static VikiDriverHelper getNativeHelper(CommandLine commandLine) {
    return SystemUtils.IS_OS_WINDOWS ? new VikiDriverWindowsHelper(commandLine) : new VikiDriverLinuxHelper(commandLine);
  }

  @Override
  default ServiceInfoData getInfo() {
    // A missing config.ini gives a null version instead of an error.
    var configFile = getServicePath().resolve("config.ini");
    return new ServiceInfoData(Files.exists(configFile) ? getIniValue(configFile, "config", "software_version") : null);
  }

  default String detectPort() {
    var defaultResult = "TCP:" + DEFAULT_HOST + ":" + DEFAULT_PORT;
    var state = getState();
    return state.getServiceState() == ServiceState.NOT_INSTALLED ||
        state.getServiceStartMode() == ServiceStartMode.DISABLED
        ? defaultResult
        : getPropertyParam(path -> "TCP:" + DEFAULT_HOST + ":" + getIniValue(path, "TcpProxy", "Port"), defaultResult);
  }

  default String getPhysicalPort() {
    return getPropertyParam(path -> getIniValue(path, "Interface", "com"), null);
  }

  default String getPropertyParam(Function<Path, String> transformation, String defaultResult) {
    // Uses the cached value, otherwise reads the plugin config; a null result lets the first
    // search accept any number.
    var factoryNumber = Optional.ofNullable(VikiDriverHelper.factoryNumber.get()).orElseGet(VikiDriverHelper::getFactoryNumber);
    try {
      var foundProperties =
          getProperties((path, attr) -> {
            var matcher = FILENAME_PATTERN.matcher(path.getFileName().toString());
            return attr.isRegularFile()
                && matcher.matches()
                && (factoryNumber == null || matcher.group("factoryNumber").equals(factoryNumber));
          });
      if (foundProperties.isEmpty()) {
        // fall back to any printer profile regardless of its factory number
        foundProperties =
            getProperties((path, attr) ->
                attr.isRegularFile()
                    && FILENAME_PATTERN.matcher(path.getFileName().toString()).matches());
      }
      if (foundProperties.isEmpty()) {
        throw new IllegalArgumentException("Has not config files in VikiDriver folder");
      }
      // Two or more matches are ambiguous; this case and the empty case are caught below and
      // return defaultResult.
      if (foundProperties.size() > 1) {
        throw new IllegalArgumentException(String.format(
            "Has more then one config [%s] files in VikiDriver folder",
            CSStringUtils.join(foundProperties, f -> f.getFileName().toString(), ", ")));
      }
      var file = foundProperties.iterator().next();

      // Caching the chosen file's number means that, after the fallback, later lookups match this
      // profile directly.
      var matcher = FILENAME_PATTERN.matcher(file.getFileName().toString());
      if (matcher.matches()) {
        VikiDriverHelper.factoryNumber.set(matcher.group("factoryNumber"));
      }

      return transformation.apply(file);
    } catch (Exception e) {
      return defaultResult;
    }
  }

  default List<Path> getProperties(BiPredicate<Path, BasicFileAttributes> filter) throws Exception {
    try (Stream<Path> paths = Files.find(getServicePath(), 1, filter, FileVisitOption.FOLLOW_LINKS)) {
      return paths.collect(Collectors.toList());
    } catch (Exception e) {
      log.warn("Can't detect VikiDriver config value. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
      throw e;
    }
  }

  /**
   * Stores the trimmed value of the first property keyed factoryNumber, ignoring case; a blank
   * value or any failure leaves the cache as it was, and that value is returned, possibly null.
   */
  static String getFactoryNumber() {
    try {
      var posConfFile = Constants.PATH_CONFIG_PLUGINS.resolve(Constants.FISCAL_PRINTER + "-" + Constants.VIKI_PRINT + Constants.CONFIG_SUFFIX);
      var moduleConfig = ModuleConfigDocument.Factory.parse(posConfFile.toFile());
      Arrays.stream(moduleConfig.getModuleConfig().getPropertyArray())
          .filter(p -> StringUtils.equalsAnyIgnoreCase(p.getKey(), "factoryNumber"))
          .findFirst()
          .map(p -> StringUtils.trimToNull(p.getValue()))
          .ifPresent(factoryNumber::set);
    } catch (Exception ignore) {
    }
    return factoryNumber.get();
  }

  /**
   * Short-circuit order keeps the directory scan and socket connect from running unless the
   * service reports RUNNING.
   */
  default boolean isReady() {
    return getState().getServiceState() == ServiceState.RUNNING
        && hasExpectedPrinterProfile()
        && isTcpProxyReady();
  }

  default boolean awaitReady(Duration timeout) {
    // Polls every 500 ms; the supplier yields null while not ready, so a non-null result means
    // ready.
    return ThreadUtils.waitObject(() -> isReady() ? Boolean.TRUE : null, READY_CHECK_INTERVAL, timeout) != null;
  }

  /**
   * Unlike getPropertyParam there is no fallback: exactly one profile must exist and, when a
   * number is known, match it; otherwise, or on a scan error, the result is false.
   */
  default boolean hasExpectedPrinterProfile() {
    var expectedFactoryNumber =
        Optional.ofNullable(factoryNumber.get())
            .orElseGet(VikiDriverHelper::getFactoryNumber);
    try {
      var foundProperties =
          getProperties((path, attr) -> {
            Matcher matcher = FILENAME_PATTERN.matcher(path.getFileName().toString());
            return attr.isRegularFile() && matcher.matches();
          });
      if (foundProperties.size() != 1) {
        return false;
      }

      var matcher = FILENAME_PATTERN.matcher(foundProperties.get(0).getFileName().toString());
      return matcher.matches()
          && (expectedFactoryNumber == null || StringUtils.equals(matcher.group("factoryNumber"), expectedFactoryNumber));
    } catch (Exception ignore) {
      return false;
    }
  }

  default boolean isTcpProxyReady() {
    var portParts = StringUtils.split(detectPort(), ':');
    if (portParts == null || portParts.length != 3 || !StringUtils.equalsIgnoreCase(portParts[0], "TCP")) {
      return false;
    }
    try (var socket = new Socket()) {
      // A connect within 500 ms proves the proxy listens; a bad port number or a refused
      // connection gives false.
      socket.connect(new InetSocketAddress(portParts[1], Integer.parseInt(portParts[2])), TCP_CONNECT_TIMEOUT_MILLIS);
      return true;
    } catch (Exception ignore) {
      return false;
    }
  }

  default String getIniValue(Path config, Object section, Object key) {
    try {
      var ini = new Ini(config.toFile());
      ini.getConfig().setEscape(false);
      return ini.get(section, key);
    } catch (Exception e) {
      // Read errors become unchecked, so callers that want a default must catch them.
      throw new RuntimeException(e);
    }
  }

  @Override
  ServiceInfo getState();

  @Override
  void start();

  @Override
  void stop();

  @Override
  void disable();

  @Override
  ServiceHelper.ServicePorts getPorts();

  @Override
  Path getServicePath();

  @Override
  default int getBaudRate() {
    return 0;
  }

  @Override
  boolean exists();
}
