package ru.cynelin.start.services;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;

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
}
