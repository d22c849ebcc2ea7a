package ru.cynelin.start.services.db;

import java.nio.file.Path;
import java.nio.file.Paths;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.vallera.pos.settings.Settings;

/**
 * Database settings from config/database.properties; a missing key takes the local server default.
 * Setters change the loaded values in memory only.
 */
public class DatabaseSettings implements DatabaseConfiguration {
	private final SafeConfiguration settings;

	public DatabaseSettings() {
		this(Settings.CONFIG_PATH.resolve("database.properties"));
	}

	public DatabaseSettings(Path settingsPath) {
		settings = SafeConfiguration.loadProperties(settingsPath);
	}

	@Override
	public String getHost() {
		return settings.getString("host", "localhost");
	}

	@Override
	public int getPort() {
		return settings.getInt("port", 5432);
	}

	@Override
	public void setPort(int port) {
		settings.setProperty("port", port);
	}

	@Override
	public String getDBName() {
		return settings.getString("db_name", "start");
	}

	@Override
	public String getUsername() {
		return settings.getString("username", "postgres");
	}

	@Override
	public String getPassword() {
		return settings.getString("password", "postgres");
	}

	@Override
	public int getMinPoolSize() {
		return settings.getInt("min_pool_size", 1);
	}

	@Override
	public int getMaxPoolSize() {
		return settings.getInt("max_pool_size", 10);
	}

	@Override
	public Path getBinPath() {
		String path = settings.getString("bin_path", null);
		return path == null ? null : Paths.get(path);
	}

	public void setBinPath(Path binPath) {
		settings.setProperty("bin_path", binPath.toString());
	}

	public long getStartupTimeout() {
		return settings.getLong("startup_timeout", 10000L);
	}

	public void setStartupTimeout(long startupTimeout) {
		settings.setProperty("startup_timeout", startupTimeout);
	}

	/**
	 * true: the cash uses a PostgreSQL server of its own choice (host/port above) instead of the
	 * embedded one of the standalone install.
	 */
	public boolean isUseStandaloneDB() {
		return settings.getBoolean("use_standalone_db", false);
	}
}
