/*
 * Settings backed by integration.properties in the config directory. load must run before any
 * getter, since settings stays null until then, and save writes the loaded configuration back to
 * the same file.
 */
package ru.cynelin.start.server.integration;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.vallera.pos.settings.Settings;

/**
 * Account used to activate licence keys through the integration service, kept in
 * integration.properties.
 */
public class CynelinIntegrationSettings implements Settings<CynelinIntegrationSettings> {
	private final Path path = CONFIG_PATH.resolve("integration.properties");
	private SafeConfiguration settings;

	@Override
	public CynelinIntegrationSettings load() {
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

	public String getLogin() {
		return settings.getString("login");
	}

	/**
	 * Read from the key named password.
	 */
	public String getUserPassword() {
		return settings.getString("password");
	}
}
