package ru.vallera.utils;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Formatting of values for the log.
 */
public final class LogUtils {
	private LogUtils() {
	}

	/**
	 * One "key = value" line per entry.
	 */
	public static String mapToString(Map<?, ?> map) {
		return map == null ? "null" : map.entrySet().stream()
			.map(e -> "\n\t" + e.getKey() + " = " + e.getValue())
			.collect(Collectors.joining());
	}
}
