/*
 * Shared names for configuration: folder paths under config and string keys, gathered as public
 * constants.
 */
package ru.cynelin.start.configuration;

import java.nio.file.Path;
import java.nio.file.Paths;

public class Constants {
	/**
	 * A relative path, so it and the modules, plugins and backup folders resolve against the
	 * process working directory.
	 */
	public static final Path PATH_CONFIG = Paths.get("config");
	public static final Path PATH_CONFIG_MODULES = PATH_CONFIG.resolve("modules");
	public static final Path PATH_CONFIG_PLUGINS = PATH_CONFIG.resolve("plugins");
	public static final Path CONFIG_BACKUP_DIR = PATH_CONFIG.resolve("backup");
	public static final String CONFIG_SUFFIX = "-config.xml";
	/**
	 * Plain string keys; each value equals its own field name in camel case.
	 */
	public static final String PORT = "port";
	public static final String FISCAL_PRINTER = "fiscalPrinter";
	public static final String VIKI_PRINT = "vikiPrint";
	public static final String BANK = "bank";
	public static final String SCANNER = "scanner";
	public static final String SCALES = "scales";
	public static final String CUSTOMER_DISPLAY = "customerDisplay";
	public static final String CASH_DRAWER = "cashDrawer";
}
