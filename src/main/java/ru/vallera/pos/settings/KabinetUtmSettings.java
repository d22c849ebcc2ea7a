package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.nio.file.Paths;

import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Settings of the cabinet UTM service, kept in kabinet_utm.properties.
 */
public class KabinetUtmSettings implements Settings<KabinetUtmSettings> {
	private final Path path = CONFIG_PATH.resolve("kabinet_utm.properties");
	private SafeConfiguration settings;

	@Override
	public KabinetUtmSettings load() {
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
	 * The folder the service is installed in.
	 */
	public Path getServicePath() {
		return Paths.get(settings.getString("servicePath", Paths.get("..", "kabinet-utm").toString()));
	}
}
