/*
 * Keeps the GOST and PKI keystore passwords consistent across three UTM properties files under
 * basePath: transport, monitoring and updater. The constructor resolves the paths and loads each
 * file with file-change reloading. It then migrates passwords from a transport.beforeupdate file
 * if one exists, and deletes that file afterwards. The setters trim the PIN, write it into the
 * in-memory configurations and save each file they touched. The getters read only from the
 * transport file, which both setters always update.
 */
package ru.vallera.pos.settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtmSettings {
	private static final Logger log = LoggerFactory.getLogger(UtmSettings.class);

	private final Path oldUtmTransportPropertiesPath;
	private final Path transportPropertiesPath;
	private final Path monitoringPropertiesPath;
	private final Path updaterPropertiesPath;

	private PropertiesConfiguration transportProperties;
	private PropertiesConfiguration updaterProperties;
	private PropertiesConfiguration monitoringProperties;

	/**
	 * Property keys shared by the files. The GOST key is written to the transport and updater
	 * files, and the PKI key to all three.
	 */
	private static final String GOST_USER_PASSWORD = "crypto.lib.gost.keystorePassword";
	private static final String PKI_USER_PASSWORD = "crypto.lib.pki.keystorePassword";

	private final String standardPkiPin;
	private final String standardGostPin;

	/**
	 * Loading must come before updateConfigs, since the migration writes into the loaded
	 * configuration objects. The standard pins are used only by hasCustomPin.
	 */
	public UtmSettings(Path basePath, String standardGostPin, String standardPkiPin) {
		this.standardGostPin = standardGostPin;
		this.standardPkiPin = standardPkiPin;

		transportPropertiesPath = basePath.resolve(Paths.get("utm", "transport", "conf", "transport.properties"));
		oldUtmTransportPropertiesPath = basePath.resolve(Paths.get("utm", "transport", "conf", "transport.beforeupdate"));
		monitoringPropertiesPath = basePath.resolve(Paths.get("utm", "monitoring", "conf", "transport.properties"));
		updaterPropertiesPath = basePath.resolve(Paths.get("utm", "updater", "conf", "transport.properties"));

		reloadUtmConfigs();
		updateConfigs();
	}

	private void reloadUtmConfigs() {
		transportProperties = loadUtm(transportPropertiesPath);
		monitoringProperties = loadUtm(monitoringPropertiesPath);
		updaterProperties =  loadUtm(updaterPropertiesPath);
	}

	/**
	 * Any load error escapes as a RuntimeException, so a bad file aborts construction.
	 * FileChangedReloadingStrategy rereads the file once its modification time changes, so reads
	 * reflect edits made outside this object.
	 */
	private PropertiesConfiguration loadUtm(Path path) {
		try {
			PropertiesConfiguration props = new PropertiesConfiguration(path.toFile());
			props.setReloadingStrategy(new FileChangedReloadingStrategy());
			return props;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load properties from", e);
		}
	}

	/**
	 * Any exception here is logged and swallowed. If it occurs before the delete, the old file
	 * stays and is migrated again at the next construction.
	 */
	private void updateConfigs(){
		try {
			if (Files.exists(oldUtmTransportPropertiesPath)) {
				PropertiesConfiguration oldUtmTransportProperties = loadUtm(oldUtmTransportPropertiesPath);

				// A missing key in the old file becomes an empty string, so it overwrites the
				// current value with "".
				String gostToSave = StringUtils.trimToEmpty(oldUtmTransportProperties.getString(GOST_USER_PASSWORD));
				transportProperties.setProperty(GOST_USER_PASSWORD, StringUtils.trimToEmpty(gostToSave));
				updaterProperties.setProperty(GOST_USER_PASSWORD, StringUtils.trimToEmpty(gostToSave));

				String pinToSave = StringUtils.trimToEmpty(oldUtmTransportProperties.getString(PKI_USER_PASSWORD));
				transportProperties.setProperty(PKI_USER_PASSWORD, pinToSave);
				updaterProperties.setProperty(PKI_USER_PASSWORD, pinToSave);
				monitoringProperties.setProperty(PKI_USER_PASSWORD, pinToSave);

				saveUTM(transportProperties, transportPropertiesPath);
				saveUTM(updaterProperties, updaterPropertiesPath);
				saveUTM(monitoringProperties, monitoringPropertiesPath);

				Files.delete(oldUtmTransportPropertiesPath);
			}
		}
		catch (Exception e){
			log.error("", e);
		}
	}

	/**
	 * Save errors are only logged. Callers, including updateConfigs, continue as if the write
	 * succeeded.
	 */
	private void saveUTM(PropertiesConfiguration props, Path path) {
		try {
			props.save();
		} catch (Exception e) {
			log.error("Unable to write path {}", path, e);
		}
	}

	/**
	 * A null pin is stored as an empty string. The monitoring file is left untouched for GOST.
	 */
	void setGostUserPIN(String pin) {
		transportProperties.setProperty(GOST_USER_PASSWORD, StringUtils.trimToEmpty(pin));
		updaterProperties.setProperty(GOST_USER_PASSWORD, StringUtils.trimToEmpty(pin));

		saveUTM(transportProperties, transportPropertiesPath);
		saveUTM(updaterProperties, updaterPropertiesPath);
	}

	/**
	 * The trimmed PIN is computed once and written to all three files.
	 */
	void setPKIUserPIN(String pin) {
		String pinToSave = StringUtils.trimToEmpty(pin);
		transportProperties.setProperty(PKI_USER_PASSWORD, pinToSave);
		updaterProperties.setProperty(PKI_USER_PASSWORD, pinToSave);
		monitoringProperties.setProperty(PKI_USER_PASSWORD, pinToSave);

		saveUTM(transportProperties, transportPropertiesPath);
		saveUTM(updaterProperties, updaterPropertiesPath);
		saveUTM(monitoringProperties, monitoringPropertiesPath);
	}

	/**
	 * Reads the transport file only; a missing key yields "".
	 */
	public String getGostUserPIN() {
		return StringUtils.trimToEmpty(transportProperties.getString(GOST_USER_PASSWORD));
	}

	public String getPKIUserPIN() {
		return StringUtils.trimToEmpty(transportProperties.getString(PKI_USER_PASSWORD));
	}

	/**
	 * Returns a tri-state: null if either key is absent, true if either raw, untrimmed value
	 * differs from its standard pin, false otherwise. For example, a GOST value equal to
	 * standardGostPin with a PKI value of "0000" against a different standard gives true. A
	 * trailing space would also count as custom.
	 */
	public Boolean hasCustomPin(){
		String gost = transportProperties.getString(GOST_USER_PASSWORD);
		String pki = transportProperties.getString(PKI_USER_PASSWORD);
		if (gost == null || pki == null){
			return null;
		}

		return !gost.equals(standardGostPin) || !pki.equals(standardPkiPin);
	}
}
