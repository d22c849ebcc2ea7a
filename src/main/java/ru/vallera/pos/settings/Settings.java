package ru.vallera.pos.settings;

import java.nio.file.Path;

import org.apache.commons.configuration.PropertiesConfiguration;

import ru.cynelin.start.configuration.Constants;

/**
 * A group of settings kept in its own properties file under the config folder. Instances come from
 * {@link SettingsManager}, which calls {@link #load()} once.
 */
public interface Settings<T> {
	Path CONFIG_PATH = Constants.PATH_CONFIG;

	/**
	 * Reads the file; returns this.
	 */
	T load();

	/**
	 * The loaded file, for settings that expose it.
	 */
	default PropertiesConfiguration getConfig() {
		throw new UnsupportedOperationException(getClass().getName() + " does not expose its configuration");
	}

	/**
	 * Writes the settings back to their file.
	 */
	default void save() {
		throw new UnsupportedOperationException(getClass().getName() + " is read-only");
	}
}
