/*
 * Holds the bank emulator settings, backed by modules/bank/emulator.properties relative to the
 * working directory. load must run before any getter or setter, because props stays null until
 * then. The only key used is errorMessage, which holds the pending failure armed through the
 * plugin.
 */
package ru.vallera.pos.bank.emulator;

import static ru.cynelin.start.configuration.SafeConfiguration.loadProperties;
import static ru.cynelin.start.configuration.SafeConfiguration.writeProperties;

import java.nio.file.Path;
import java.nio.file.Paths;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.SafeConfiguration;

public class EmulatorParams implements Settings<EmulatorParams> {

	private SafeConfiguration props;

	private final Path propsPath = Paths.get("modules", "bank", "emulator.properties");

	public SafeConfiguration getConfig() {
		return props;
	}

	public void save() {
		writeProperties(propsPath, props);
	}

	@Override
	public EmulatorParams load() {
		try {
			props = loadProperties(propsPath);
			return this;
		} catch (Exception e) {
			// Any load failure is rethrown unchecked, so a missing or unreadable file stops
			// settings creation.
			throw new RuntimeException("Unable to load properties", e);
		}
	}

	public String getNextErrorMessage() {
		return props.getString("errorMessage");
	}
	
	public void setNextErrorMessage(String message) {
		props.setStringAndSave("errorMessage", message);
	}	
}
