/*
 * Finds and starts the fiscal printer. startPirit stops the plugin, and detectVikiDriver turns the
 * remembered port into a working one, starting or disabling the VikiDriver and COM proxy services
 * along the way. The result selects automatic COM detection (null), a Wi-Fi lookup by saved
 * factory number ("WIFI"), or a direct attempt. Every path ends in startDevice, which builds and
 * orders candidate ports, asks the plugin for a device and, on success, starts it and marks the
 * service ports as used in the background. Each successful start stores the printer's factory
 * number in the plugin settings.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.StartPrinterDevice;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterConfigException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.serial.SerialPortRegister;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.DriverService;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.start.services.driver.VikiDriverService;
import ru.cynelin.utils.jmnds.viki_print.VikiPrintInfo;
import ru.cynelin.utils.jmnds.viki_print.VikiPrintWiFiFinder;

public class PiritDiscoverer {

    @SuppressWarnings("squid:S1192")
    public static final String DETECT_PORT;
    /**
     * Lists devices whose DeviceID contains that fragment and whose name contains "(COM"; used
     * when the command line reports WMIC support.
     */
    public static final String DETECT_PORT_WMIC = "wmic Path CIM_LogicalDevice where \"DeviceID like '%VID_0483%' and Name like '%(COM%)%'\" get Name /value";

    private final static Logger log = LoggerFactory.getLogger(PiritDiscoverer.class);
    private final FiscalPrinterPlugin plugin;
    private final ComProxyService comProxyService;
    private final VikiDriverService vikiDriverService;
    private final VikiPrintWiFiFinder resolver;
    private final CommandLine commandLine;
    /**
     * Ports that failed in startDevice; it only grows for the life of this instance, so failed
     * ports are not tried again on later calls.
     */
    private final List<String> wrongPorts = new ArrayList<>();
    /**
     * null means no known connection and makes detectWiFi and startDevice return false on failure;
     * non-null makes them throw instead.
     */
    private String lastUsedPort;

    static {
        // PowerShell equivalent of the WMIC query, printing Name=... lines so the same "(COM"
        // filter parses either output.
        DETECT_PORT = "Get-CimInstance -ClassName CIM_LogicalDevice | \n" +
                "Where-Object { $_.DeviceID -like '*VID_0483*' -and $_.Name -like '*(COM*)*' } | \n" +
                "ForEach-Object { \"Name=$($_.Name)\" }";
    }

    public PiritDiscoverer(FiscalPrinterPlugin plugin) {
        this.plugin = plugin;
        vikiDriverService = VikiBundleManager.getBean(VikiDriverService.class);
        comProxyService = VikiBundleManager.getBean(ComProxyService.class);
        resolver = new VikiPrintWiFiFinder();
        commandLine = VikiBundleManager.getBean(CommandLine.class);
    }

    /**
     * detectVikiDriver may start or disable services before the result is dispatched below; an
     * explicit port is tried with detect set, so its failure falls back to COM detection.
     */
    public boolean startPirit(String lastUsedPort) throws FiscalPrinterException {
        // останавливаем если что-то запущено
        plugin.stop();
        // определяем способ используемый ранее
        this.lastUsedPort = detectVikiDriver(lastUsedPort);
        if (this.lastUsedPort == null) {
            // попробуем найти подходящий порт
            return detectComPort();
        } else if (this.lastUsedPort.equals("WIFI")) {
            return detectWiFi();
        } else {
            boolean result = startDevice(this.lastUsedPort, true);
            if (result) {
                // сохраняем по какому серийнику подключились
                StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "factoryNumber", plugin.getInfo().getFactoryNumber());
            }
            return result;
        }
    }

    /**
     * Takes lastUsedPort, or the driver's posPort when that is null, and replaces a TCP port that
     * differs from the driver's current one. Example: lastUsedPort "COM3" with VikiDriver
     * installed on Linux returns the driver's posPort, not COM3. If neither service is installed,
     * the original argument is returned even when the driver reported a port.
     */
    private String detectVikiDriver(String lastUsedPort) {
        String vikiDriverPort = vikiDriverService.getPorts().posPort;
        String port = Optional.ofNullable(lastUsedPort).orElse(vikiDriverPort);
        if (port == null) {
            return null;
        }
        if (StringUtils.startsWith(port, "TCP") && !port.equals(vikiDriverPort)) {
            port = vikiDriverPort;
        }
        if (port.equals("WIFI")) {
            return port;
        }
        ServiceState vikiDriverState = vikiDriverService.getState();
        // The driver is used when installed, unless on Windows it is disabled while the COM proxy
        // is installed. In that case the COM proxy branch below applies.
        if (vikiDriverState != ServiceState.NOT_INSTALLED && (!SystemUtils.IS_OS_WINDOWS || vikiDriverService.getStartMode() != ServiceStartMode.DISABLED || comProxyService.getState() == ServiceState.NOT_INSTALLED)) {
            // драйвер установлен
            comProxyService.disable();
            // если еще не запущен - запускаем
            if (vikiDriverState != ServiceState.RUNNING) {
                vikiDriverService.start();
                log.info("VikiDriver started");
            }
            return StringUtils.startsWith(port, "TCP") ? port : vikiDriverService.getPorts().posPort;
        } else if (comProxyService.isInstalled()) {
            if (comProxyService.getState() != ServiceState.RUNNING) {
                comProxyService.start();
            }
            return comProxyService.getPorts().posPort;
        }
        return lastUsedPort;
    }

    /**
     * Prefers the COM proxy's port when the proxy is installed and not disabled. On Windows it
     * otherwise runs the query with a 10-second timeout and cuts the first "(COM" line between
     * brackets, so "Name=USB Serial Device (COM5)" gives "COM5". On other systems without the
     * proxy, port stays null.
     */
    private boolean detectComPort() {
        String port = null;
        if (comProxyService.getState() != ServiceState.NOT_INSTALLED && comProxyService.getStartMode() != ServiceStartMode.DISABLED) {
            port = comProxyService.getPorts().posPort;
        } else {
            try {
                if (SystemUtils.IS_OS_WINDOWS) {
                    port = (commandLine.isWMICCompatible() ? commandLine.execCommand(DETECT_PORT_WMIC, 10000)
                            : commandLine.execPowerShellCommand(DETECT_PORT, 10000)).stream()
                            .filter(s -> StringUtils.containsIgnoreCase(s, "(COM"))
                            .map(s -> StringUtils.substringBetween(s, "(", ")"))
                            .findFirst().orElse(null);
                }
            } catch (CommandLineException e) {
                log.error("Can't detect port. Exception is: {}", e.getMessage());
            }
        }
        // With no COM port found, Wi-Fi is tried first. If that also fails, startDevice(null,
        // false) scans all available serial ports.
        if (port == null && detectWiFi()) {
            return true;
        }
        boolean result = startDevice(port, false);
        if (result) {
            // сохраняем по какому серийнику подключились
            StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "factoryNumber", plugin.getInfo().getFactoryNumber());
        }
        return result;
    }

    /**
     * Matches network printers by saved factory number. Without a saved number, only a printer
     * whose own factory number is null matches. When a connection was already known, a missing
     * number or a failed match throws; during autodetection no match just returns false. On
     * success, both driver services are disabled and the port setting becomes "WIFI".
     */
    private boolean detectWiFi() {
        String factoryNumber = StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "factoryNumber");
        if (lastUsedPort != null && factoryNumber == null) {
            // без сохранённого серийника найти принтер по wi-fi нельзя
            throw new FiscalPrinterConfigException(V.L("Models.UnknownModel"), CashErrorType.FATAL_ERROR);
        }
        Set<VikiPrintInfo> printers = resolver.resolve();
        VikiPrintInfo vikiPrintInfo = printers.stream()
                .filter(p -> StringUtils.equals(p.getFactoryNumber(), factoryNumber))
                .findFirst().orElse(null);
        if (vikiPrintInfo == null) {
            if (lastUsedPort == null) {
                return false;
            }
            throw new FiscalPrinterConfigException(V.L("Models.UnknownModel"), CashErrorType.FATAL_ERROR);
        }
        vikiDriverService.disable();
        comProxyService.disable();

        // The address is passed as WIFI:<host>:<port>, which startDevice keeps as a single
        // candidate.
        boolean result = startDevice(String.format("WIFI:%s:%d", vikiPrintInfo.getHost(), vikiPrintInfo.getPort()), false);
        if (result) {
            // сохраняем по какому серийнику подключились
            StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "factoryNumber", plugin.getInfo().getFactoryNumber());
            StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, Constants.PORT, "WIFI");
        }
        return result;
    }

    /**
     * TCP and WIFI addresses are tried alone. Any other value, including null, for which
     * startsWithAny is false, is replaced by the module's available serial ports with the given
     * port put first if missing. If only the COM proxy is installed, its port is started, added
     * first and made the preferred port for sorting. The scanner's port and earlier failures are
     * then removed.
     */
    private boolean startDevice(String port, boolean detect) {
        log.info("Try to start device {}", port);
        List<String> ports = new ArrayList<>();
        ports.add(port);
        if (!StringUtils.startsWithAny(port, "TCP", "WIFI")) {
            ports = SerialPortBridge.getAvailablePorts(Constants.FISCAL_PRINTER);
            if (port != null && !ports.contains(port)) {
                ports.add(0, port);
            }
            ServiceState comProxyState = comProxyService.getState();
            if (comProxyState != ServiceState.NOT_INSTALLED && vikiDriverService.getState() == ServiceState.NOT_INSTALLED) {
                if (comProxyState != ServiceState.RUNNING) {
                    comProxyService.start();
                }
                String posPort = comProxyService.getPorts().posPort;
                if (posPort != null) {
                    if (!StringUtils.equalsIgnoreCase(port, posPort) && !ports.contains(posPort) && !ports.contains(posPort)) {
                        ports.add(0, posPort);
                    }
                    port = posPort;
                }
            }
            // удаляем порт сканера из списка
            String scannerPort = SerialPortBridge.getLastUsedPortForModule(Constants.SCANNER);
            if (scannerPort != null) {
                ports.remove(scannerPort);
            }
            // сортируем порты
            String tmpPort = port;
            ports.sort((a, b) -> SerialPortRegister.availablePortsComparator(tmpPort, a, b));
        }
        // удаляем те порты, которые не могут использоваться
        ports.removeAll(wrongPorts);
        // A null result counts as failure of every remaining candidate.
        StartPrinterDevice availableDevice = plugin.getAvailableDevice(ports, true, comProxyService.getBaudRate());
        if (availableDevice == null) {
            // Recorded so that the detectComPort fallback and later calls skip these ports.
            wrongPorts.addAll(ports);
            if (port != null) {
                // если старый порт не подходит - то уходим на его поиск
                if (detect) {
                    return detectComPort();
                } else if (lastUsedPort != null) {
                    throw new FiscalPrinterConfigException(V.L("Models.UnknownModel"), CashErrorType.FATAL_ERROR);
                }
            }
            return false;
        } else {
            plugin.startDevice(availableDevice);
            // Runs after startDevice returns. It takes the first running service, ComProxy before
            // VikiDriver, and marks all its used ports plus the printer's port as taken by the
            // fiscal printer. When no service is running, nothing is marked.
            CoreExecutor.runAsync(() -> Stream.of(new DriverService[]{
                            VikiBundleManager.getBean(ComProxyService.class),
                            VikiBundleManager.getBean(VikiDriverService.class)})
                            .filter(driver -> driver != null && driver.getState() == ServiceState.RUNNING).findFirst()
                            .map(DriverService::getPorts)
                            .ifPresent(servicePorts -> {
                                servicePorts.getUsedPorts().values()
                                        .stream()
                                        .filter(Objects::nonNull)
                                        .forEach(p -> SerialPortBridge.markPortAsUsed(p, Constants.FISCAL_PRINTER, Constants.VIKI_PRINT));
                                String printerPort = availableDevice.getPortForSettings();
                                if (StringUtils.startsWith(printerPort, "WIFI")) {
                                    printerPort = "WIFI";
                                }
                                // Any Wi-Fi address is stored as plain "WIFI", and a blank printer
                                // port falls back to the service's physical port.
                                SerialPortBridge.markPortAsUsed(StringUtils.defaultIfBlank(printerPort, servicePorts.physicalPort), Constants.FISCAL_PRINTER, Constants.VIKI_PRINT);
                            }),
                    this.getClass());
            return true;
        }
    }

}
