package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * Every port a scanner was connected on, kept under the "port" key as a list.
	 */
	public List<String> getPorts() {
		return getList("port");
	}

	public void addPort(String port) {
		addToList("port", port);
	}

	public void removePort(String port) {
		removeFromList("port", port);
	}

	/**
	 * Windows only: ports of the scanners to offer first.
	 */
	public void addPreferredDevice(String port) {
		addToList("preferredDevice", port);
	}

	public void removePreferredDevice(String port) {
		removeFromList("preferredDevice", port);
	}

	/**
	 * Whether a scanned barcode is first offered to BarcodeTranslator for transfer.
	 */
	public boolean isTransferBarcode() {
		return settings.getBooleanSafe("transferBarcode", false);
	}

	/**
	 * Whether a marking code typed by a keyboard-mode scanner is confirmed first.
	 */
	public boolean isShowKeyboardWarning() {
		return !settings.getBooleanSafe("hideKeyboardWarning", false);
	}

	public void setHideKeyboardWarning(Boolean hide) {
		settings.setBoolAndSave("hideKeyboardWarning", Boolean.TRUE.equals(hide));
	}

	private List<String> getList(String key) {
		List<String> list = new ArrayList<>();
		settings.getList(key).forEach(value -> list.add(String.valueOf(value)));
		return list;
	}

	private void addToList(String key, String value) {
		List<String> list = getList(key);
		if (value != null && !list.contains(value)) {
			list.add(value);
			settings.setPropertyAndSave(key, list);
		}
	}

	private void removeFromList(String key, String value) {
		List<String> list = getList(key);
		if (list.remove(value)) {
			settings.setPropertyAndSave(key, list.isEmpty() ? null : list);
		}
	}
}
