package ru.cynelin.start.services;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.comproxy.ServiceInfo;
import ru.cynelin.start.services.comproxy.ServiceStartMode;
import ru.cynelin.start.services.comproxy.ServiceState;

/**
 * Windows services, queried through wmic.
 */
public class WindowsDaemonUtils {
	private static final Logger log = LoggerFactory.getLogger(WindowsDaemonUtils.class);

	private static final long TIMEOUT = Duration.ofMinutes(1).toMillis();

	private WindowsDaemonUtils() {
	}

	/**
	 * The folder of the service executable, or null when the service is not installed or the
	 * query fails. For example, a PathName of "C:/UTM/transporter/bin/utm.exe" -run (Windows
	 * separators) with "utm.exe" gives C:/UTM/transporter/bin.
	 */
	public static Path getServicePath(CommandLine commandLine, String serviceName, String exeName) {
		try {
			return commandLine.execCommand("wmic service where (name=\"" + serviceName + "\") get PathName /value | findstr PathName=", TIMEOUT)
					.stream()
					.filter(s -> StringUtils.containsIgnoreCase(s, "PathName=") && StringUtils.containsIgnoreCase(s, exeName))
					.map(s -> StringUtils.substringAfter(s, "=").replace("\"", "").trim())
					.map(s -> s.substring(0, StringUtils.indexOfIgnoreCase(s, exeName) + exeName.length()))
					.map(s -> Paths.get(s).getParent())
					.findFirst()
					.orElse(null);
		} catch (CommandLineException e) {
			log.warn("Can't get path of service {}: {}", serviceName, e.getMessage());
			return null;
		}
	}

	/**
	 * State and start mode of the service. A service that is not found is NOT_INSTALLED; a failed
	 * query leaves the defaults (STOPPED, UNKNOWN).
	 */
	public static ServiceInfo getState(CommandLine commandLine, String serviceName) {
		ServiceInfo result = new ServiceInfo();
		try {
			List<String> lines = commandLine.execCommand("wmic service where (name=\"" + serviceName + "\") get State,StartMode /value", TIMEOUT);
			result.setServiceStartMode(lines.stream()
					.filter(s -> StringUtils.startsWithIgnoreCase(s.trim(), "StartMode="))
					.map(s -> ServiceStartMode.ofString(StringUtils.substringAfter(s, "=").trim()))
					.findFirst().orElse(ServiceStartMode.UNKNOWN));
			result.setServiceState(lines.stream()
					.filter(s -> StringUtils.startsWithIgnoreCase(s.trim(), "State="))
					.map(s -> ServiceState.ofString(StringUtils.substringAfter(s, "=").trim()))
					.findFirst().orElse(ServiceState.NOT_INSTALLED));
		} catch (CommandLineException e) {
			log.warn("Can't get state of service {}: {}", serviceName, e.getMessage());
		}
		return result;
	}

	public static void start(CommandLine commandLine, String serviceName) {
		try {
			commandLine.execCommand("NET START " + serviceName, TIMEOUT);
		} catch (CommandLineException e) {
			log.warn("Can't start service {}: {}", serviceName, e.getMessage());
		}
	}

	/**
	 * Stops the service; when it is still not stopped, its process is killed.
	 */
	public static void stop(CommandLine commandLine, String serviceName, String exeName) {
		try {
			commandLine.execCommand("NET STOP " + serviceName, TIMEOUT);
			if (getState(commandLine, serviceName).getServiceState() != ServiceState.STOPPED) {
				commandLine.execCommand("TASKKILL /im " + exeName + " /t /f", TIMEOUT);
			}
		} catch (CommandLineException e) {
			log.warn("Can't stop service {}: {}", serviceName, e.getMessage());
		}
	}
}
