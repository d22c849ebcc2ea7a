package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;

import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Cloud connection settings (update, statistics, hub and services servers, the cabinet) kept in
 * viki_server.properties. Hosts and ports have no built-in values: the file names the servers.
 */
public class ServerSettings implements Settings<ServerSettings> {
	private final Path path = CONFIG_PATH.resolve("viki_server.properties");
	private SafeConfiguration settings;

	@Override
	public ServerSettings load() {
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

	public String getHost() {
		return settings.getString("host");
	}

	public int getPort() {
		return settings.getIntSafe("port", 0);
	}

	public String getStatisticsHost() {
		return settings.getString("statisticsHost");
	}

	public int getStatisticsPort() {
		return settings.getIntSafe("statisticsPort", 0);
	}

	public String getHubHost() {
		return settings.getString("hubHost");
	}

	public int getHubPort() {
		return settings.getIntSafe("hubPort", 0);
	}

	public String getHubPassword() {
		return settings.getString("hubPassword");
	}

	public String getServicesHost() {
		return settings.getString("servicesHost");
	}

	public int getServicesPort() {
		return settings.getIntSafe("servicesPort", 0);
	}

	public String getKabinetHost() {
		return settings.getString("kabinetHost");
	}

	public String getDaDataToken() {
		return settings.getString("daDataToken");
	}

	/**
	 * The mail server (SMTP) the cash sends its e-mails through (documents, EDO identifier); null when none is set.
	 */
	public String getMailHost() {
		return settings.getString("mailHost");
	}

	public int getMailPort() {
		return settings.getIntSafe("mailPort", 25);
	}

	/**
	 * The sender address; the login and password only when the server asks for them.
	 */
	public String getMailFrom() {
		return settings.getString("mailFrom");
	}

	public String getMailUser() {
		return settings.getString("mailUser");
	}

	public String getMailPassword() {
		return settings.getString("mailPassword");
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

	public Duration getTaskRepeatInterval() {
		return Duration.ofSeconds(settings.getLongSafe("taskRepeatInterval", 60));
	}

	public Duration getHubOnlineInterval() {
		return Duration.ofSeconds(settings.getLongSafe("hubOnlineInterval", 60));
	}

	public Duration getHubOfflineInterval() {
		return Duration.ofSeconds(settings.getLongSafe("hubOfflineInterval", 300));
	}

	public int getDownloadBufferSize() {
		return settings.getIntSafe("downloadBufferSize", 8192);
	}

	public boolean isBackgroundDownload() {
		return settings.getBooleanSafe("backgroundDownload", true);
	}

	public void setBackgroundDownload(boolean value) {
		settings.setBoolAndSave("backgroundDownload", value);
	}

	/**
	 * The cabinet account the cash is registered to; null when not registered.
	 */
	public String getOwner() {
		return settings.getString("owner");
	}

	/**
	 * The owner being replaced is kept as the old owner, so a later connection can tell whether
	 * the account changed.
	 */
	public void setOwner(String owner) {
		if (getOwner() != null) {
			settings.setString("oldOwner", getOwner());
		}
		settings.setStringAndSave("owner", owner);
	}

	public void setOldOwner(String oldOwner) {
		settings.setString("oldOwner", oldOwner);
	}

	public String getOldOwner() {
		return settings.getString("oldOwner");
	}

	/**
	 * Stored in ISO form; null when not registered.
	 */
	public LocalDateTime getRegistrationDate() {
		String date = settings.getString("registrationDate");
		return date != null ? LocalDateTime.parse(date) : null;
	}

	public void setRegistrationDate(LocalDateTime date) {
		settings.setStringAndSave("registrationDate", date != null ? date.toString() : null);
	}

	public boolean isKabinetSearchEnabled() {
		return settings.getBooleanSafe("kabinetSearchEnabled", false);
	}

	public void setKabinetSearchEnabled(Boolean value) {
		settings.setBoolAndSave("kabinetSearchEnabled", value);
	}

	public boolean isUseDefaultTax() {
		return settings.getBooleanSafe("useDefaultTax", false);
	}

	public void setUseDefaultTax(boolean value) {
		settings.setBoolAndSave("useDefaultTax", value);
	}

	public Tax getDefaultTax() {
		return Tax.of(settings.getString("defaultTax", Tax.DEFAULT.name()));
	}

	public void setDefaultTax(Tax tax) {
		settings.setStringAndSave("defaultTax", tax != null ? tax.name() : null);
	}
}
