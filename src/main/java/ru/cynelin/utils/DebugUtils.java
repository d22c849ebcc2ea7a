package ru.cynelin.utils;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Modes switched on by flag files in the working directory: "debug", "develop" and "test".
 */
public class DebugUtils {

	public static boolean hasDebugFlag() {
		return Files.exists(Paths.get("debug"));
	}

	public static boolean isDevelopMode() {
		return Files.exists(Paths.get("develop"));
	}

	public static boolean isTestMode() {
		return Files.exists(Paths.get("test"));
	}

	/** Whether this JVM was started by the cash loader (not by a tool or a test). */
	public static boolean isCashRunning() {
		String command = System.getProperty("sun.java.command");
		return command != null && command.contains("ru.vallera.viki.loader.");
	}
}
