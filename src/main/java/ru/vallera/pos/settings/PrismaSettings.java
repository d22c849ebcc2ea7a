/*
 * Reads and writes the connection settings of a video surveillance server in prisma.properties.
 * load() puts the parsed file in a field that every getter and setter uses, so load() must run
 * before any other call, and SettingsManager makes that call. Each getter passes a default with
 * its key, so even an empty file yields an address, port, encoding and protocol.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Connection to the Prisma video surveillance server, kept in prisma.properties. The defaults are
 * those of the bridge.
 */
public class PrismaSettings implements Settings<PrismaSettings> {
	private final Path path = CONFIG_PATH.resolve("prisma.properties");
	private SafeConfiguration settings;

	@Override
	public PrismaSettings load() {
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

	public boolean isUsePrisma() {
		return settings.getBooleanSafe("usePrisma", false);
	}

	public String getServerAddress() {
		return settings.getString("serverAddress", "127.0.0.1");
	}

	public int getServerPort() {
		return settings.getIntSafe("serverPort", 21845);
	}

	public String getEncoding() {
		return settings.getString("encoding", "cp866");
	}

	/**
	 * "udp" or "tcp".
	 */
	public String getProtocol() {
		return settings.getString("protocol", "udp");
	}

	public void setUsePrisma(boolean usePrisma) {
		setProperty("usePrisma", usePrisma);
	}

	public void setServerAddress(String serverAddress) {
		setProperty("serverAddress", serverAddress);
	}

	public void setServerPort(String serverPort) {
		setProperty("serverPort", serverPort);
	}

	public void setEncoding(String encoding) {
		setProperty("encoding", encoding);
	}

	public void setProtocol(String protocol) {
		setProperty("protocol", protocol);
	}

	/**
	 * Every setter goes through here, so each change is written to the file at once, and changing
	 * several values saves the file once per value.
	 */
	private void setProperty(String key, Object value) {
		settings.setProperty(key, value);
		save();
	}
}
