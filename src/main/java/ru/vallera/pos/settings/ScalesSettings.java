package ru.vallera.pos.settings;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Scales settings kept in scales.properties; the provider is the scales plugin in use.
 */
public class ScalesSettings implements Settings<ScalesSettings>, ModuleSettings {
	private final Path path = CONFIG_PATH.resolve("scales.properties");
	private SafeConfiguration settings;

	@Override
	public ScalesSettings load() {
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

	public boolean isUseScales() {
		return settings.getBooleanSafe("useScales", false);
	}

	public void setUseScales(boolean value) {
		settings.setBoolAndSave("useScales", value);
	}

	public boolean isUseTare() {
		return settings.getBooleanSafe("useTare", false);
	}
}
