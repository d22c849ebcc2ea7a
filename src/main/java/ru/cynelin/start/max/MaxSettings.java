package ru.cynelin.start.max;

import java.nio.file.Path;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Backed by max.properties in the config directory: base_url of the Max API (the service's own
 * address when absent).
 */
public class MaxSettings implements Settings<MaxSettings> {
	public static final String DEFAULT_URL = "https://ext-api.max.ru/v2";

	private final Path path = Constants.PATH_CONFIG.resolve("max.properties");
	private SafeConfiguration settings;

	@Override
	public MaxSettings load() {
		settings = SafeConfiguration.loadProperties(path);
		return this;
	}

	public String getBaseURL() {
		String url = settings.getString("base_url");
		return url == null ? DEFAULT_URL : url;
	}
}
