/*
 * Works out which serial port names each device module may choose from and records which module
 * holds each port, using static state in one shared SerialPortRegister. Class initialisation seeds
 * the register with last-used ports from saved settings, preferred ports for the bank and scales
 * modules, and the printer and internal bus ports reported by DeviceInfo. getAvailablePorts takes
 * the ports RXTX reports and drops the bank symlink and any Windows Bluetooth ports. It then shows
 * a real device path under its /dev symlink name where one exists, and hands the list to the
 * register to filter and sort for the module. markPortAsUsed and releasePort keep the saved
 * provider port and the register in step.
 */
package ru.vallera.pos.serial;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.ScannerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.mission_control.Constants;

public class SerialPortBridge {

	private static final Logger log = LoggerFactory.getLogger(SerialPortBridge.class);

	/**
	 * RXTX may report this name; getAllSerialPorts removes it from the raw list and adds it back
	 * only under its own rules.
	 */
	private static final String USB_BANK_SYMLINK = "/dev/ttyS99";
	private static final String USB_BANK_SP30_PORT = "/dev/ttyPos0"; //При использовании SP30 симлинк отсутствует но порт появляется по другому пути
	/**
	 * Windows WMI query whose CSV output lines are parsed in getBluetoothPorts.
	 */
	private static final String BLUETOOTH_SEARCH = "wmic path Win32_SerialPort get DeviceID,PNPDeviceID /format:csv";
	private static final String BLUETOOTH_ID = "BTHENUM";
	/**
	 * Base names of /dev symlinks; any digit suffix matches, so both usbPIRIT0 and usbPIRIT12
	 * qualify.
	 */
	private static final List<String> SYM_LINKS = Arrays.asList("usbSLIM", "usbPIRIT", "usbCSCD");
	/**
	 * State behind every filter, mark and release call made through this class.
	 */
	private static SerialPortRegister register = new SerialPortRegister();
	private static final CommandLine commandLine = VikiBundleManager.getBean(CommandLine.class);

	static {
		// Runs first because markPortAsUsed below also sets the printer's last-used port,
		// replacing the value loaded here with the DeviceInfo port.
		loadLastUsedPorts();
		register.addPreferredPort(Constants.BANK, USB_BANK_SYMLINK);
		register.addPreferredPort(Constants.SCALES, "/dev/usbSLIM0");
		DeviceInfo deviceInfo = DeviceInfo.getInfo();
		if (deviceInfo.getPrinterSerialPort() != null) {
			register.addPreferredPort(Constants.FISCAL_PRINTER, deviceInfo.getPrinterSerialPort());
			// Marking it as used at start-up hides the printer port from other modules' lists.
			register.markPortAsUsed(Constants.FISCAL_PRINTER, deviceInfo.getPrinterSerialPort());
		}

		if (!deviceInfo.getInternalDeviceBusPorts().isEmpty()) {
			// When this list has exactly one port, the register offers only that port to the
			// display and hides it from every other module.
			register.addFixedPorts(Constants.CUSTOMER_DISPLAY, deviceInfo.getInternalDeviceBusPorts());
		}
	}

	private static void loadLastUsedPorts() {
		// Uses the port saved for the VIKI_PRINT provider and falls back to the atol provider's
		// port; if both are null, the entry is cleared.
		register.setLastUsedPort(Constants.FISCAL_PRINTER, ObjectUtils.defaultIfNull(StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT),
				StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, "atol")));
		register.setLastUsedPort(Constants.BANK, SettingsManager.getSettings(BankSettings.class).getLastUsedPort());
		register.setLastUsedPort(Constants.SCALES, StartModuleConfig.getModulePort(Constants.SCALES));
		register.setLastUsedPort(Constants.CUSTOMER_DISPLAY, StartModuleConfig.getProviderPort(Constants.CUSTOMER_DISPLAY, "viki"));
		register.setLastUsedPort(Constants.SCANNER, SettingsManager.getSettings(ScannerSettings.class).getPort());
	}

	public static List<String> getAvailablePorts(String module) {
		List<String> result = register.filterAvailableForModule(getAllSerialPorts(), module);
		log.info("Available ports for module {}: {}", module, result);
		return result;
	}

	private static List<String> getAllSerialPorts() {
		Enumeration ports = CommPortIdentifier.getPortIdentifiers();
		List<String> availableRealPorts = new ArrayList<>();
		while (ports.hasMoreElements()) {
			Object port = ports.nextElement();
			if (port instanceof CommPortIdentifier) {
				String portName = ((CommPortIdentifier) port).getName();
				availableRealPorts.add(portName);
			}
		}
		log.info("All RXTX ports: {}", availableRealPorts);
		availableRealPorts.removeIf(port -> USB_BANK_SYMLINK.equals(port));//фильтруем /dev/ttyS99 из списка RXTX
		availableRealPorts.removeAll(getBluetoothPorts()); //убираем bluetooth-порты
		log.info("All available real ports: {}", availableRealPorts);

		List<String> availableSymlinks = getAvailableSymlinks();
		// For example, if /dev/ttyS99 exists and /dev/ttyPos0 does not, ttyS99 is treated as a
		// symlink and replaces its target in the list. If both exist, the real ports stay as they
		// are and ttyS99 is added at the end.
		boolean usbBankSymlinkExists = Files.exists(Paths.get(USB_BANK_SYMLINK));
		boolean usbSP30PortExists = Files.exists(Paths.get(USB_BANK_SP30_PORT));
		if (usbBankSymlinkExists && !usbSP30PortExists) {
			availableSymlinks.add(USB_BANK_SYMLINK);
		}

		// Keyed by the resolved target. If /dev/usbSLIM0 resolves to a port RXTX lists, that entry
		// appears as /dev/usbSLIM0 in the same position. Symlinks whose target is not listed add
		// nothing.
		Map<String, String> symlinksToRealPort = availableSymlinks.stream()
				.collect(Collectors.toMap(SerialPortBridge::resolveSymLink, Function.identity()));//Фильтруем те что ведут на доступные порты и подменяем физический путь на симлинк

		List<String> result = availableRealPorts
				.stream().map(realPort -> symlinksToRealPort.getOrDefault(realPort, realPort))
				.collect(Collectors.toList());

		if (usbBankSymlinkExists && usbSP30PortExists) { //Добавляем /dev/ttyS99 в конец если и он и реальный порт есть
			result.add(USB_BANK_SYMLINK);
		}

		log.info("All available ports: {}", result);
		return result;
	}

	/**
	 * Windows only: each output line whose last CSV field starts with BTHENUM, ignoring case,
	 * contributes the text between its first two commas. On other systems, or if the command
	 * fails, nothing is excluded.
	 */
	private static List<String> getBluetoothPorts() {
		try {
			if (SystemUtils.IS_OS_WINDOWS) {
				return commandLine.execCommand(BLUETOOTH_SEARCH, 5000).stream()
						.filter(s -> StringUtils.startsWithIgnoreCase(StringUtils.substringAfterLast(s, ","), BLUETOOTH_ID))
						.peek(s -> log.debug("Port {} is bluetooth. PNPDeviceID: \"{}\"", StringUtils.substringBetween(s, ",", ","),
								StringUtils.substringAfterLast(s, ",")))
						.map(s -> StringUtils.substringBetween(s, ",", ",")).collect(Collectors.toList());
			}
		} catch (CommandLineException e) {
			log.warn("Can't get bluetooth ports", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Falls back to the given name, so an unresolvable symlink maps to itself and replaces nothing
	 * unless RXTX reports that same name.
	 */
	private static String resolveSymLink(String port) {
		try {
			return new File(port).getCanonicalPath();
		} catch (IOException e) {
			log.warn("Can't resolve symlink {} ", port);
			return port;
		}
	}

	/**
	 * Removes every digit from each /dev entry name and keeps the entry if the rest is in
	 * SYM_LINKS. For example, usbCSCD1 becomes usbCSCD and matches, while ttyUSB0 becomes ttyUSB
	 * and does not.
	 */
	private static List<String> getAvailableSymlinks() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return Collections.emptyList();
		}

		List<String> availablePorts;
		//Ищем в /dev симлинки из SYM_LINKS с любым числовым суффиксом
		try {
			availablePorts = Files.list(Paths.get("/", "dev"))
					.map(path -> path.getFileName().toString())
					.filter(path -> SYM_LINKS.contains(StringUtils.replaceChars(path, "0123456789", "")))
					.map(path -> "/dev/" + path).collect(Collectors.toList());
		} catch (IOException e) {
			log.error("", e);
			availablePorts = Collections.emptyList();
		}

		log.info("All available symlinks: {}", availablePorts);
		return availablePorts;
	}

	public static void markFiscalPrinterPortsAsUsed(String port) {
		markPortAsUsed(port, Constants.FISCAL_PRINTER, Constants.VIKI_PRINT);
	}

	/**
	 * Saves the port as the provider's port and records it in the register. That also makes it the
	 * module's last-used port, so it sorts first for this module and disappears from other
	 * modules' lists.
	 */
	public static void markPortAsUsed(String portName, String module, String providerName) {
		StartModuleConfig.setProviderPort(module, providerName, portName);
		register.markPortAsUsed(module, portName);
		log.info("Port {} marked as used by {}.{}", portName, module, providerName);
	}

	/**
	 * The register frees the port only if this module holds it; the module's last-used port is
	 * left as it is.
	 */
	public static void releasePort(String portName, String module, String providerName) {
		StartModuleConfig.setProviderPort(module, providerName, null);
		register.releasePort(module, portName);
		log.info("Port {} released by {}.{}", portName, module, providerName);
	}

}
