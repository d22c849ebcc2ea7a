/*
 * Adds the mission control names to the inherited configuration constants.
 */
package ru.cynelin.start.services.mission_control;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

public class Constants extends ru.cynelin.start.configuration.Constants {
	/**
	 * A relative path, resolved against the working directory.
	 */
	public static final Path PATH_MODULES = Paths.get("modules");
	public static final String CONFIG_SEPARATOR = "-";
	public static final String PROVIDER = "provider";
	public static final String COM_PROXY = "ComProxy";
	public static final LocalDate SHOES_ENVD_FORBIDDEN_DATE = LocalDate.of(2020, 1, 1);
}
