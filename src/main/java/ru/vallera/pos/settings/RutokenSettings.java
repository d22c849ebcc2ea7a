/*
 * Gives read access to the local token, master cash and remote token settings kept in
 * rutoken.properties. load() stores the parsed file that every getter reads, so it must run first.
 * No setter exists here, and save() writes back the configuration as loaded, including any edits
 * made through getConfig().
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Rutoken settings kept in rutoken.properties: the local token (certificate and PIN), the master
 * cash that serves its token to others, and the remote token this cash uses.
 */
public class RutokenSettings implements Settings<RutokenSettings> {
	private final Path path = CONFIG_PATH.resolve("rutoken.properties");
	private SafeConfiguration settings;

	@Override
	public RutokenSettings load() {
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

	public String getCertificateSerialNumber() {
		return settings.getString("certificateSerialNumber");
	}

	public String getPinRutoken() {
		return settings.getString("pinRutoken");
	}

	/**
	 * Ports are read with 0 passed as default, while the host, user names, passwords, PIN and
	 * serial number are read with no default.
	 */
	public int getMasterPosPort() {
		return settings.getIntSafe("masterPosPort", 0);
	}

	public String getMasterPosUserName() {
		return settings.getString("masterPosUserName");
	}

	public String getMasterPosPassword() {
		return settings.getString("masterPosPassword");
	}

	public String getRemoteRutokenHost() {
		return settings.getString("remoteRutokenHost");
	}

	public int getRemoteRutokenPort() {
		return settings.getIntSafe("remoteRutokenPort", 0);
	}

	public String getRemoteUserName() {
		return settings.getString("remoteUserName");
	}

	public String getRemoteUserPassword() {
		return settings.getString("remoteUserPassword");
	}
}
