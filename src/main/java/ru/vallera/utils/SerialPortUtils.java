package ru.vallera.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.SystemUtils;

/**
 * Serial port names.
 */
public final class SerialPortUtils {
	private SerialPortUtils() {
	}

	/**
	 * On Linux, a port starting with prefix that is a symbolic link (udev rule, e.g. /dev/usbkkt)
	 * gives the device it points to; any other port is returned as is.
	 */
	public static String resolveLinuxSpecificPort(String port, String prefix) {
		if (!SystemUtils.IS_OS_LINUX || port == null || !port.startsWith(prefix)) {
			return port;
		}
		try {
			Path path = Paths.get(port);
			return Files.isSymbolicLink(path) ? path.toRealPath().toString() : port;
		} catch (Exception e) {
			return port;
		}
	}
}
