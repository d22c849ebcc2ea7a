package ru.cynelin.start.server.crpt.settings;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.vallera.pos.settings.Settings;

/**
 * The local marking-code module (a server on the shop's network) kept in
 * crpt_local_module.properties.
 */
public class CRPTLocalModuleSettings implements Settings<CRPTLocalModuleSettings> {
	private final Path path = CONFIG_PATH.resolve("crpt_local_module.properties");
	private SafeConfiguration settings;

	@Override
	public CRPTLocalModuleSettings load() {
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

	public boolean useLocalCRPTModule() {
		return settings.getBooleanSafe("useLocalCRPTModule", false);
	}

	public void setUseLocalCRPTModule(boolean value) {
		settings.setBoolAndSave("useLocalCRPTModule", value);
	}

	public String getServerHost() {
		return settings.getString("serverHost");
	}

	public void setServerHost(String host) {
		settings.setStringAndSave("serverHost", host);
	}

	public int getLocalCRPTModulePort() {
		return settings.getIntSafe("port", 0);
	}

	public void setLocalCRPTModulePort(String port) {
		settings.setStringAndSave("port", port);
	}

	public String getLogin() {
		return settings.getString("login");
	}

	public void setLogin(String login) {
		settings.setStringAndSave("login", login);
	}

	public String getPassword() {
		return settings.getString("password");
	}

	public void setPassword(String password) {
		settings.setStringAndSave("password", password);
	}

	/**
	 * The API version of the local module ("v1" or "v2"); "v1" until another is saved.
	 */
	public String getApiVersion() {
		return settings.getString("apiVersion", "v1");
	}

	public void setApiVersion(String apiVersion) {
		settings.setStringAndSave("apiVersion", apiVersion);
	}

	/**
	 * Whether the last change of the module's settings from the ESM screen succeeded.
	 */
	public boolean isCheckChangeLmSettingsSuccess() {
		return settings.getBooleanSafe("checkChangeLmSettingsSuccess", false);
	}

	public void setCheckChangeLmSettingsSuccess(boolean value) {
		settings.setBoolAndSave("checkChangeLmSettingsSuccess", value);
	}

	/**
	 * The port of the CRPT controller of the ESM; 0 until one is saved.
	 */
	public int getEsmCRPTControllerPort() {
		return settings.getIntSafe("esmCRPTControllerPort", 0);
	}

	public void setEsmCRPTControllerPort(String port) {
		settings.setStringAndSave("esmCRPTControllerPort", port);
	}
}
