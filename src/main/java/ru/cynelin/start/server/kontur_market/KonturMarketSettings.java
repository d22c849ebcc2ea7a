package ru.cynelin.start.server.kontur_market;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.UUID;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.vallera.pos.settings.Settings;

/**
 * Kontur Market connection kept in kontur_market.properties: the services host, the account, and
 * the token and date of this cash's registration.
 */
public class KonturMarketSettings implements Settings<KonturMarketSettings> {
	private final Path path = CONFIG_PATH.resolve("kontur_market.properties");
	private SafeConfiguration settings;

	@Override
	public KonturMarketSettings load() {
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

	public String getServicesHost() {
		return settings.getString("servicesHost");
	}

	public String getUsername() {
		return settings.getString("username");
	}

	public String getPassword() {
		return settings.getString("password");
	}

	/**
	 * Request timeout in milliseconds.
	 */
	public long getTimeout() {
		return settings.getLongSafe("timeout", 30000);
	}

	/**
	 * Intervals are stored in seconds.
	 */
	public Duration getOnlineInterval() {
		return Duration.ofSeconds(settings.getLongSafe("onlineInterval", 60));
	}

	public Duration getOfflineInterval() {
		return Duration.ofSeconds(settings.getLongSafe("offlineInterval", 300));
	}

	/**
	 * Null while the cash is not registered.
	 */
	public UUID getToken() {
		String token = settings.getString("token");
		return token != null ? UUID.fromString(token) : null;
	}

	public void setToken(UUID token) {
		settings.setStringAndSave("token", token != null ? token.toString() : null);
	}

	public LocalDateTime getRegistrationDate() {
		String date = settings.getString("registrationDate");
		return date != null ? LocalDateTime.parse(date) : null;
	}

	public void setRegistrationDate(LocalDateTime date) {
		settings.setStringAndSave("registrationDate", date != null ? date.toString() : null);
	}

	/**
	 * The JSON naming of the server's fields, by the name of a {@link PropertyNamingStrategies}
	 * constant (e.g. SNAKE_CASE); null, the mapper's default, when unset or unknown.
	 */
	public PropertyNamingStrategy getNamingStrategy() {
		String name = settings.getString("namingStrategy");
		try {
			return name != null ? (PropertyNamingStrategy) PropertyNamingStrategies.class.getField(name).get(null) : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
