/*
 * Stores the name of the chosen external loyalty plugin in external_loyalty.properties, and load()
 * must run before the getter or setter, which read the configuration it stores.
 */
package ru.vallera.pos.settings.loyalty;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.vallera.pos.settings.Settings;

/**
 * The external loyalty plugin in use, by name, kept in external_loyalty.properties.
 */
public class ExternalLoyaltySettings implements Settings<ExternalLoyaltySettings> {
	private final Path path = CONFIG_PATH.resolve("external_loyalty.properties");
	private SafeConfiguration settings;

	@Override
	public ExternalLoyaltySettings load() {
		// Reloading replaces the held configuration, so an object obtained earlier from
		// getConfig() no longer sees later changes.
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
	 * Null when no plugin is chosen.
	 */
	public String getPlugin() {
		return settings.getString("plugin");
	}

	public void setPlugin(String name) {
		settings.setStringAndSave("plugin", name);
	}
}
