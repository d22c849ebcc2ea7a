/*
 * Builds the list of serial port names a device module may choose from, and records which module
 * holds which port. A static initializer fills one shared SerialPortRegister with last-used ports
 * from saved settings and with preferred and fixed ports from DeviceInfo, so the register is
 * seeded before any public method runs. getAvailablePorts enumerates ports through JSSC and drops
 * parallel ports, excluded ports, Bluetooth ports and ports held by a running proxy or driver
 * service. It then replaces real device paths with their /dev symlinks and lets the register
 * filter and order the result for the module. markPortAsUsed and releasePort update both the saved
 * provider port and the register.
 */
package ru.vallera.pos.serial;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jssc.SerialPortList;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.ScannerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.utils.SerialPortUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.DriverService;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.start.services.driver.VikiDriverService;

public class SerialPortBridge {

    private static final Logger log = LoggerFactory.getLogger(SerialPortBridge.class);

    public static final String USB_BANK_SYMLINK = "/dev/ttyS99";
    private static final String USB_BANK_SP30_PORT = "/dev/ttyPos0";
    public static final String BLUETOOTH_SEARCH = "Get-CimInstance Win32_SerialPort |\n" +
        "Select-Object DeviceID, PNPDeviceID |\n" +
        "ConvertTo-Csv -NoTypeInformation";
    private static final String BLUETOOTH_ID = "\"BTHENUM";
    private static final String BLUETOOTH_SEARCH_WMIC = "wmic path Win32_SerialPort get DeviceID,PNPDeviceID /format:csv";
    private static final String BLUETOOTH_ID_WMIC = "BTHENUM";
    private static final List<String> SYM_LINKS = Arrays.asList("usbSLIM", "usbPIRIT", "usbCSCD");
    private static final SerialPortRegister register = new SerialPortRegister();
    private static final CommandLine commandLine = VikiBundleManager.getBean(CommandLine.class);

    static {
        // Runs before the calls below, because markPortAsUsed for the printer replaces the
        // printer's last-used port loaded here with the device's printer port.
        loadLastUsedPorts();
        register.addPreferredPort(Constants.BANK, USB_BANK_SYMLINK);
        register.addPreferredPort(Constants.SCALES, "/dev/usbSLIM0");
        DeviceInfo deviceInfo = DeviceInfo.getInfo();
        if (deviceInfo.getPrinterSerialPort() != null) {
            register.addPreferredPort(Constants.FISCAL_PRINTER, deviceInfo.getPrinterSerialPort());
            register.markPortAsUsed(Constants.FISCAL_PRINTER, deviceInfo.getPrinterSerialPort());
        }
        if (!deviceInfo.getInternalDeviceBusPorts().isEmpty()) {
            // With exactly one such port, the register returns only that port for the customer
            // display and hides it from every other module.
            register.addFixedPorts(Constants.CUSTOMER_DISPLAY, deviceInfo.getInternalDeviceBusPorts());
        }
    }


    private static void loadLastUsedPorts() {
        // The port saved for the first provider wins, and the second provider's port is used only
        // when the first is null.
        register.setLastUsedPort(
            Constants.FISCAL_PRINTER,
            ObjectUtils.defaultIfNull(
                StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT),
                StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, "atol")
            )
        );
        register.setLastUsedPort(Constants.BANK, SettingsManager.getSettings(BankSettings.class).getLastUsedPort());
        register.setLastUsedPort(Constants.SCALES, StartModuleConfig.getModulePort(Constants.SCALES));
        register.setLastUsedPort(Constants.CUSTOMER_DISPLAY, StartModuleConfig.getProviderPort(Constants.CUSTOMER_DISPLAY, "viki"));
        // Each scanner port overwrites the previous one, so the last port in the list becomes the
        // scanner's last-used port.
        SettingsManager.getSettings(ScannerSettings.class).getPorts().forEach(port -> register.setLastUsedPort(Constants.SCANNER, port));
    }

    /**
     * Отдает список свободных портов, которые доступны для использования указанным модулем
     */
    public static List<String> getAvailablePorts(String module) {
        List<String> result = register.filterAvailableForModule(getAllSerialPorts(), module);
        log.info("Available ports for module {}: {}", module, result);
        return result;
    }

    private static List<String> getAllSerialPorts() {
        List<String> partialPorts = new ArrayList<>();
        for (String port : SerialPortList.getPortNames()) {
            if (!StringUtils.startsWithIgnoreCase(port, "LPT") && !DeviceInfo.getInfo().getExcludePorts().contains(port)) {
                partialPorts.add(port);
            }
        }
        log.info("All JSSC ports: {}", partialPorts);

        // The bank symlink is taken out here and added back below only under the conditions that
        // decide how it is listed.
        partialPorts.removeIf(USB_BANK_SYMLINK::equals);
        partialPorts.removeAll(getBluetoothPorts());
        partialPorts.removeAll(getVikiPrintPorts());
        log.info("All available real ports: {}", partialPorts);

        List<String> ports = getAvailableSymlinks();

        //ttyS99 добавляется как символьная ссылка, только если нет порта SP30
        boolean hasUsbBank = Files.exists(Paths.get(USB_BANK_SYMLINK));
        boolean hasSp30 = Files.exists(Paths.get(USB_BANK_SP30_PORT));
        if (hasUsbBank && !hasSp30) {
            ports.add(USB_BANK_SYMLINK);
        }

        //Заменяем реальные порты на соответствующие им символьные ссылки
        Map<String, String> symLinks = ports.stream().collect(Collectors.toMap(
            port -> SerialPortUtils.resolveLinuxSpecificPort(port, ""), Function.identity(), (a, b) -> a
        ));
        // For example, if /dev/usbSLIM0 resolves to a real port in the list, that entry is
        // reported as /dev/usbSLIM0, and ports with no link keep their own name.
        ports = partialPorts.stream().map(partialPort -> symLinks.getOrDefault(partialPort, partialPort)).collect(Collectors.toList());

        //Если есть порт SP30, ttyS99 добавляется отдельно
        if (hasUsbBank && hasSp30) {
            // In this case the bank symlink is listed unconditionally, even when its target is not
            // among the real ports.
            ports.add(USB_BANK_SYMLINK);
        }

        log.info("All available ports: {}", ports);
        return ports;
    }

    /**
     * The proxy service is checked before the driver service, and only the first one in RUNNING
     * state counts. Its non-blank used port names are returned, or an empty list if neither
     * service is running.
     */
    private static List<String> getVikiPrintPorts() {
        return Stream.of(
            VikiBundleManager.getBean(ComProxyService.class),
            VikiBundleManager.getBean(VikiDriverService.class)
        )
            .filter(driver -> driver != null && driver.getState() == ServiceState.RUNNING)
            .findFirst()
            .map(DriverService::getPorts)
            .map(ports -> ports.getUsedPorts().values().stream().filter(StringUtils::isNotBlank).collect(Collectors.toList()))
            .orElse(Collections.emptyList());
    }

    private static List<String> getBluetoothPorts() {
        try {
            // On other systems, or when no CommandLine bean exists, nothing is treated as
            // Bluetooth.
            if (SystemUtils.IS_OS_WINDOWS && commandLine != null) {
                List<String> list = commandLine.isWMICCompatible()
                    ? commandLine.execCommand(BLUETOOTH_SEARCH_WMIC, 5000L)
                    : commandLine.execPowerShellCommand(BLUETOOTH_SEARCH, 5000L);
                // Each output line is treated as CSV. A line counts when the text after its first
                // comma starts with the PNP prefix, quoted or bare, case-insensitively, and the
                // port name is read from between the quotes of the first field. For example,
                // "COM5","BTHENUM..." yields COM5.
                return list.stream()
                    .filter(s -> {
                        String str = StringUtils.substringAfter(s, ",");
                        return StringUtils.startsWithIgnoreCase(str, BLUETOOTH_ID) || StringUtils.startsWithIgnoreCase(str, BLUETOOTH_ID_WMIC);
                    })
                    .peek(s -> log.debug("Port {} is bluetooth. PNPDeviceID: {}" ,
                        StringUtils.substringBefore(s, ","),
                        StringUtils.substringAfter(s, ",")
                    ))
                    .map(s -> StringUtils.substringBetween(StringUtils.substringBefore(s, ","), "\"", "\""))
                    .collect(Collectors.toList());
            }
        } catch (Exception e) {
            // Any failure, including a timeout or bad output, logs a warning and falls through to
            // an empty list, so port enumeration continues.
            log.warn("Can't get bluetooth ports", e);
        }
        return Collections.emptyList();
    }


    /**
     * Returns /dev entries whose name equals one of SYM_LINKS once every digit is removed. For
     * example, usbPIRIT1 becomes usbPIRIT and yields /dev/usbPIRIT1. On Windows, or if /dev cannot
     * be listed, the list is empty.
     */
    private static List<String> getAvailableSymlinks() {
        if (SystemUtils.IS_OS_WINDOWS) return Collections.emptyList();
        List<String> availablePorts;
        try (Stream<Path> pathStream = Files.list(Paths.get("/", "dev"))) {
            availablePorts = pathStream
                .map(path -> path.getFileName().toString())
                .filter(path -> SYM_LINKS.contains(StringUtils.replaceChars(path, "0123456789", "")))
                .map(s -> "/dev/" + s)
                .collect(Collectors.toList());
        } catch (IOException e) {
            log.error("", e);
            availablePorts = Collections.emptyList();
        }
        log.info("All available symlinks: {}", availablePorts);
        return availablePorts;
    }

    public static void markPortAsUsed(String portName, String module, String providerName) {
        // A null provider skips saving to the module config, but the register still records the
        // port.
        if (providerName != null) {
            StartModuleConfig.setProviderPort(module, providerName, portName);
        }
        register.markPortAsUsed(module, portName);
        log.info("Port {} marked as used by {}.{}", portName, module, providerName);
    }

    public static void releasePort(String portName, String module, String providerName) {
        // The saved provider port is cleared without checking that it held portName.
        StartModuleConfig.setProviderPort(module, providerName, null);
        register.releasePort(module, portName);
        log.info("Port {} released by {}.{}", portName, module, providerName);
    }

    /**
     * This is natural string order on non-Windows systems and the reverse of it on Windows.
     */
    public static Comparator<String> comparePorts() {
        Comparator<String> comparator = Comparator.comparing(Function.identity(), String::compareTo);
        return SystemUtils.IS_OS_WINDOWS ? comparator.reversed() : comparator;
    }

    /**
     * Null when the module has no last-used port recorded.
     */
    public static String getLastUsedPortForModule(String module) {
        return register.getLastUsedPort(module);
    }

}
