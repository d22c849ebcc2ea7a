package ru.vallera.pos.settings;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Barcode scanner settings kept in scanner.properties.
 */
public class ScannerSettings implements Settings<ScannerSettings> {
	private final Path path = CONFIG_PATH.resolve("scanner.properties");
	private SafeConfiguration settings;

	@Override
	public ScannerSettings load() {
		settings = SafeConfiguration.loadProperties(path);
		return this;
	}

	@Override
	public SafeConfiguration getConfig() {
		return settings;
	}

	@Override
	public void save() {
		SafeConfiguration.writeProperties(path, settings);
	}

	/**
	 * The serial port of the scanner; null when none is set.
	 */
	public String getPort() {
		return settings.getString("port");
	}

	public void setPort(String port) {
		settings.setStringAndSave("port", port);
	}
}
