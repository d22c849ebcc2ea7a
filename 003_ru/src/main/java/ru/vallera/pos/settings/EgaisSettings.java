/*
 * Holds the EGAIS settings of the register: its own egais.properties, the transport properties of
 * the local UTM and one PIN-settings object per token type. UTM control (install, start, stop,
 * token checks) is handed to a CashScriptService, which a bean callback supplies. load reads the
 * UTM configs, registers that callback and then loads egais.properties, restoring it from the temp
 * copy or the last backup when it is missing. Each setter of an egais.properties key saves at
 * once, writing both the config file and the temp copy. UTM host and port come from the local
 * transport file in local mode and from the remote keys otherwise, and script-service calls carry
 * the test-mode flag taken from TestSettings.
 */
package ru.vallera.pos.settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.documents.FormatType;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.semver.Version;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.start.services.script.utm.UtmToken;
import ru.cynelin.utils.formatters.Pattern;

public class EgaisSettings implements Settings<EgaisSettings>, ExpiredSettings {

	private static final Logger log = LoggerFactory.getLogger(EgaisSettings.class);
	/**
	 * Used when the UTM transport file or egais.properties gives no usable port.
	 */
	private static final int DEFAULT_UTM_PORT = 8080;
	public static final String LOCALHOST = "127.0.0.1";
	/** The UTM version the program works with (the one the update server ships); an older UTM is offered an update. */
	public static final Version VERSION_EXPECTED = Version.of("4.2.0");

	// Ссылки для обращения к ЕГАИС
	public static final String[] EGAIS_URLS = {
			"https://cheques-utm.egais.ru", "https://documents-utm.egais.ru", "https://queries-utm.egais.ru"
	};

	/**
	 * Relative to the working directory, two levels up; the UTM transport config and the token
	 * folders are resolved under it.
	 */
	private final Path egaisPath = Paths.get("..", "..", "egais");

	private CashScriptService cashScriptService;
	private final Path egaisPropertiesPath = Settings.CONFIG_PATH.resolve("egais.properties");
	/**
	 * Second copy written by save; when the config file is missing, loadProperties tries this copy
	 * before the backup.
	 */
	private final Path egaisPropertiesTemp = Paths.get(System.getProperty("java.io.tmpdir")).resolve("egais.properties");
	/**
	 * May be null, which loadProperties checks before using it as a restore source.
	 */
	private final Path egaisPropertiesBackup = StartConstants.getLastBackupFile(Paths.get("config", "egais.properties"));
	private SafeConfiguration egaisProperties;

	/**
	 * Reloads when the transport file changes on disk, so a port changed by a UTM install is seen
	 * on later reads.
	 */
	private PropertiesConfiguration activeUtmProperties;
	private UtmSettings jacartaUtmSettings;
	private UtmSettings jacarta2UtmSettings;
	private UtmSettings rutokenUtmSettings;

	@Override
	public EgaisSettings load() {
		try {
			// Any failure here or in the bean lookup is rethrown unchecked, while failures to read
			// egais.properties are thrown by loadProperties.
			reloadUtmConfigs();

			// The field is assigned only when this callback runs, so the UTM control methods and
			// getUtmToken depend on it having run.
			VikiBundleManager.getBeanWhenAvailable(CashScriptService.class, cashScriptService -> this.cashScriptService = cashScriptService);
		} catch (Exception e) {
			throw new RuntimeException("Unable to load properties", e);
		}
		loadProperties();
		return this;
	}

	private void reloadUtmConfigs() {
		// Transport file of the installed UTM, which supplies the local web server port.
		activeUtmProperties = loadUtm(egaisPath.resolve("utm").resolve("transport").resolve("conf").resolve("transport.properties"));

		Path tokens = egaisPath.resolve("tokens");
		// Each token type has its own folder under tokens and its own fixed values passed to
		// UtmSettings.
		jacartaUtmSettings = new UtmSettings(tokens.resolve("jacarta"), "0987654321", "11111111");
		jacarta2UtmSettings = new UtmSettings(tokens.resolve("jacarta2"), "0987654321", "11111111");
		rutokenUtmSettings = new UtmSettings(tokens.resolve("rutoken"), "12345678", "12345678");
	}

	private void loadProperties() {
		try {
			// A restore happens only when the config file is absent, and the temp copy is
			// preferred over the backup.
			if (!Files.exists(egaisPropertiesPath)) {
				Path file = null;
				if (Files.exists(egaisPropertiesTemp)) {
					file = egaisPropertiesTemp;
				} else if (egaisPropertiesBackup != null && Files.exists(egaisPropertiesBackup)) {
					file = egaisPropertiesBackup;
				}
				if (file != null) {
					log.debug(String.format("Try to restore egais.properties from %s", file));
					Files.copy(file, egaisPropertiesPath, StandardCopyOption.REPLACE_EXISTING);
					log.debug(String.format("Complete restore egais.properties from %s", file));
				} else {
					log.warn("Unable to restore egais.properties because temp or backup file is absent ");
				}
			}
		} catch (Exception e) {
			// A failed restore is only logged; the load below still runs and fails on its own if
			// the file cannot be read.
			log.warn(String.format("Unable to restore egais.properties from %s", egaisPropertiesTemp), e);
		}

		try {
			// The test-mode flag is read through SettingsManager, so TestSettings must be
			// obtainable while this loads.
			egaisProperties = SafeConfiguration.loadProperties(egaisPropertiesPath, isTestMode());
		} catch (Exception e) {
			log.error("Unable to load properties from {}", egaisPropertiesPath, e);
			throw new RuntimeException(String.format("Unable to load properties from %s", egaisPropertiesPath), e);
		}
	}

	private PropertiesConfiguration loadUtm(Path path) {
		try {
			PropertiesConfiguration props = new PropertiesConfiguration(path.toFile());
			props.setReloadingStrategy(new FileChangedReloadingStrategy());
			return props;
		} catch (Exception e) {
			log.error("Unable to load properties from {}", path, e);
			throw new RuntimeException(String.format("Unable to load properties from %s", path), e);
		}
	}

	public void save() {
		// The temp write keeps a copy that loadProperties can restore from if the config file
		// disappears.
		SafeConfiguration.writeProperties(egaisPropertiesPath, egaisProperties);
		SafeConfiguration.writeProperties(egaisPropertiesTemp, egaisProperties);
	}

	@Override
	public SafeConfiguration getSettings() {
		return egaisProperties;
	}

	/**
	 * Uses the token that getUtmToken last recorded; any other token value gives null.
	 */
	public Boolean getUtmTokenHasCustomPin() {
		switch (getLastUsedUtmToken()) {
			case jacarta:
				return jacartaUtmSettings.hasCustomPin();
			case jacarta2:
				return jacarta2UtmSettings.hasCustomPin();
			case rutoken:
				return rutokenUtmSettings.hasCustomPin();
			default:
				return null;
		}
	}

	public void setGostUserPINJacarta(String pin) {
		jacartaUtmSettings.setGostUserPIN(pin);
	}

	public String getGostUserPINJacarta() {
		return jacartaUtmSettings.getGostUserPIN();
	}

	public void setPKIUserPINJacarta(String pin) {
		jacartaUtmSettings.setPKIUserPIN(pin);
	}

	public String getPKIUserPINJacarta() {
		return jacartaUtmSettings.getPKIUserPIN();
	}

	public void setGostUserPINJacarta2(String pin) { jacarta2UtmSettings.setGostUserPIN(pin); }

	public String getGostUserPINJacarta2() {
		return jacarta2UtmSettings.getGostUserPIN();
	}

	public void setPKIUserPINJacarta2(String pin) { jacarta2UtmSettings.setPKIUserPIN(pin); }

	public String getPKIUserPINJacarta2() { return jacarta2UtmSettings.getPKIUserPIN(); }

	public void setGostUserPINRutoken(String pin) {
		rutokenUtmSettings.setGostUserPIN(pin);
	}

	public String getGostUserPINRutoken() {
		return rutokenUtmSettings.getGostUserPIN();
	}

	public void setPKIUserPINRutoken(String pin) {
		rutokenUtmSettings.setPKIUserPIN(pin);
	}

	public String getPKIUserPINRutoken() {
		return rutokenUtmSettings.getPKIUserPIN();
	}

	private int getLocalUTMPort() {
		// A blank or non-numeric web.server.port gives 8080; for example ' 8081 ' trims to 8081,
		// and an empty value gives 8080.
		return NumberUtils.toInt(StringUtils.trimToNull(activeUtmProperties.getString("web.server.port")), DEFAULT_UTM_PORT);
	}

	public String getRemoteUTMHost() {
		return egaisProperties.getString("remoteUTMHost", SystemUtils.IS_OS_WINDOWS ? LOCALHOST : null);
	}

	public void setRemoteUTMHost(String host) {
		setStringProperty("remoteUTMHost", host);
	}

	public String getLastUsedUTMVersion() {
		return egaisProperties.getString("lastUsedUTMVersion");
	}

	public void setLastUsedUTMVersion(String version) {
		setStringProperty("lastUsedUTMVersion", version);
	}

	public UtmToken getLastUsedUtmToken() {
		return UtmToken.getByName(egaisProperties.getString("lastUsedUtmToken"));
	}

	public void setLastUsedUTMToken(UtmToken utmToken) {
		setStringProperty("lastUsedUtmToken", utmToken.name());
	}

	public int getRemoteUTMPort() {
		return egaisProperties.getIntSafe("remoteUTMPort", DEFAULT_UTM_PORT);
	}

	public void setRemoteUTMPort(String port) {
		setStringProperty("remoteUTMPort", port);
	}

	public String getUTMHost() {
		return isUseLocalUTM() ? LOCALHOST : getRemoteUTMHost();
	}

	public int getUTMPort() {
		return isUseLocalUTM() ? getLocalUTMPort() : getRemoteUTMPort();
	}

	public boolean isUseTareOpening() {
		return egaisProperties.getBooleanSafe("useTareOpening", false);
	}

	/**
	 * Marked draught goods are poured from an opened tare whose mark code is sold.
	 */
	public boolean isUseMarkedTare() {
		return egaisProperties.getBooleanSafe("useMarkedTare", false);
	}

	/**
	 * A pour larger than what is left in the opened tare is refused.
	 */
	public boolean isControlTareRest() {
		return egaisProperties.getBooleanSafe("controlTareRest", true);
	}

	/** Documents of the draft goods (opened kegs written off) are sent to the marking service (CRPT). */
	public boolean isSendDocsToCRPT() {
		return egaisProperties.getBooleanSafe("sendDocsToCRPT", false);
	}

	public boolean isPrintTapReportOnCloseShift() {
		return egaisProperties.getBooleanSafe("printTapReportOnCloseShift", false);
	}

	public void setUseTareOpening(boolean use) {
		setBooleanProperty("useTareOpening", use);
	}

	public boolean isUseLocalUTM() {
		// Never true on Windows, whatever is stored, so Windows always goes through the remote
		// host and port keys.
		return egaisProperties.getBooleanSafe("useLocalUTM", false) && !DeviceInfo.getInfo().isWindows();
	}

	public boolean isUseLocalUTMOrLocalhost() {
		return isUseLocalUTM() || StringUtils.equals(LOCALHOST, getRemoteUTMHost()) || StringUtils.containsIgnoreCase("localhost", getRemoteUTMHost());
	}

	public void setUseLocalUTM(boolean use) {
		setBooleanProperty("useLocalUTM", use);
	}

	public boolean isUseAcceptance() {
		return egaisProperties.getBooleanSafe("useAcceptance", false);
	}

	public boolean areEgaisFeaturesEnabled() {
		// Sale registration defaults to on, so EGAIS features stay enabled unless both flags are
		// explicitly stored as false.
		return isUseAcceptance() || isUseSaleRegistration();
	}

	public boolean isUTMOk() {
		return areEgaisFeaturesEnabled() && isUTMConfigured();
	}

	public void setUseAcceptance(boolean use) {
		setBooleanProperty("useAcceptance", use);
	}

	public boolean isScanBarcodesOnAccept() {
		return egaisProperties.getBooleanSafe("scanBarcodesOnAccept", true);
	}

	public void setScanBarcodesOnAccept(boolean use) {
		setBooleanProperty("scanBarcodesOnAccept", use);
	}

	public boolean isUseSaleRegistration() {
		return egaisProperties.getBooleanSafe("useSaleRegistration", true);
	}

	public void setUseSaleRegistration(boolean use) {
		setBooleanProperty("useSaleRegistration", use);
	}

	private void setStringProperty(String property, String value) {
		// A null value is stored as an empty string, and surrounding spaces are trimmed before the
		// save.
		egaisProperties.setProperty(property, StringUtils.trimToEmpty(value));
		save();
	}

	private void setBooleanProperty(String property, boolean value) {
		// Stored as the text true or false.
		egaisProperties.setProperty(property, Boolean.toString(value));
		save();
	}

	public String getCheckURLForLocalUTM() {
		return "http://" + LOCALHOST + ":" + getLocalUTMPort();
	}

	public String getCheckTransportURLForLocalUTM() {
		return getCheckURLForLocalUTM() + "/opt/out";
	}

	public String getFullServiceURL() {
		String host = getUTMHost();
		// Null when no host is known, that is, in remote mode with no stored host on a system
		// other than Windows.
		if (host != null) {
			return "http://" + host + ":" + getUTMPort();
		} else {
			return null;
		}
	}

	public boolean isUTMConfigured() {
		return isUseLocalUTM() || getRemoteUTMHost() != null;
	}

	public boolean isLocalUTMInstalled() {
		// Like the other UTM control methods, this passes the current test-mode flag to the script
		// service set by the load callback.
		return cashScriptService.isLocalUTMInstalled(isTestMode());
	}

	public boolean isTokenInstalled() {
		return cashScriptService.isTokenInstalled(isTestMode());
	}

	public boolean startUTM() {
		return cashScriptService.startUTM(isTestMode());
	}

	public boolean isUTMStarted() {
		return cashScriptService.isUTMStarted(isTestMode());
	}

	public void stopUTM() {
		cashScriptService.stopUTM(isTestMode());
	}

	public boolean installUTM(Path pathToUTMPack) {
		// The pack must contain a zip named after the pack file itself; for example, utm-pack.tar
		// makes the method look for utm-pack.zip.
		String fileName = FilenameUtils.removeExtension(pathToUTMPack.getFileName().toString()) + ".zip";
		Path to;
		try {
			to = Files.createDirectories(StartConstants.TEMP_CATALOG.resolve("rawutm")).resolve(fileName);
			// Removes a file left over from an earlier run before extracting.
			Files.deleteIfExists(to);
		} catch (IOException ex) {
			// Failing to create the temp folder returns before the zip is opened, so the cleanup
			// below does not run.
			return false;
		}
		try (ZipFile zip = new ZipFile(pathToUTMPack.toString())) {
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			while (entries.hasMoreElements()) {
				ZipArchiveEntry entry = entries.nextElement();
				// Only the first entry with exactly that name is extracted, and the script
				// service's install result is returned directly.
				if (entry.getName().equals(fileName)) {
					try (InputStream fis = zip.getInputStream(entry);
						 OutputStream fos = new FileOutputStream(to.toString())) {
						IOUtils.copy(fis, fos);
						return cashScriptService.installUTM(to, isTestMode());
					}
				}
			}
			// Reached when the pack holds no matching entry.
			return false;
		} catch (IOException e) {
            log.error("Error on installing UTM", e);
			return false;
		} finally {
			// The whole rawutm folder is removed on every outcome, and the UTM configs are re-read
			// so that a new transport file and new token settings take effect.
			FileUtils.deleteQuietly(to.getParent().toFile());
			reloadUtmConfigs();
		}
	}

	private boolean isTestMode() {
		return SettingsManager.getSettings(TestSettings.class).isTestMode();
	}

	public void setUtmTokenCertificateExpire(ZonedDateTime expire) {
		// Stored under the jacartaCertificateExpire key with a zone offset;
		// getUtmTokenCertificateExpiredOn parses it back with the same pattern.
		setStringProperty("jacartaCertificateExpire", expire.format(Pattern.YYYYMMDD_HHmmss_Z_dash_colon.formatter()));
	}

	public String getUtmTokenCertificateExpire() {
		return egaisProperties.getString("jacartaCertificateExpire", null);
	}

	public ZonedDateTime getUtmTokenCertificateExpiredOn() {
		String expiredOn = getUtmTokenCertificateExpire();
		if (expiredOn != null) {
			try {
				// A value stored in another format is logged and treated as unknown instead of
				// being thrown.
				return ZonedDateTime.parse(expiredOn, Pattern.YYYYMMDD_HHmmss_Z_dash_colon.formatter());
			} catch (Exception e) {
				log.warn("Unable to parse jacartaCertificateExpire '{}'", expiredOn);
				return null;
			}
		}
		return null;
	}

	public void setDocumentFormat(FormatType documentFormat) {
		setStringProperty("documentFormat", documentFormat.value());
	}

	public FormatType getDocumentFormat() {
		try {
			// If fromValue throws for the stored value, WAY_BILL_V_2 is returned.
			String documentVersion = egaisProperties.getString("documentFormat", FormatType.WAY_BILL_V_2.value());
			return FormatType.fromValue(documentVersion);
		} catch (Exception ignored) {
			return FormatType.WAY_BILL_V_2;
		}
	}

	public Tax getDefaultTax() {
		String tax = egaisProperties.getString("defaultTax", Tax.DEFAULT.name());
		// When Tax.of maps the stored text to a tax with a different name, that name is written
		// back and saved, so later reads match directly.
		Tax result = Tax.of(tax);
		if (!result.name().equals(tax)) {
			setDefaultTax(result);
		}
		return result;
	}

	public void setDefaultTax(Tax defaultTax) {
		setStringProperty("defaultTax", defaultTax.name());
	}

	public UtmToken getUtmToken() {
		UtmToken result = cashScriptService.getUtmToken();
		// Only an inserted token is remembered as last used; not_inserted leaves the previous
		// value, which getUtmTokenHasCustomPin keeps using.
		if (result != UtmToken.not_inserted) {
			setLastUsedUTMToken(result);
		}
		return result;
	}

	public boolean isProducersMapped() {
		return egaisProperties.getBooleanSafe("producersMapped", false);
	}

	public void setProducersMapped(boolean producersMapped) {
		setBooleanProperty("producersMapped", producersMapped);
	}

	public void setOwnerId(String value) {
		setStringProperty("ownerId", value);
	}

	public String getOwnerId() {
		return egaisProperties.getString("ownerId", null);
	}

	public void setTestCircuit(boolean value) {
		setBooleanProperty("testCircuit", value);
	}

	public Boolean isTestCircuit() {
		// Boxed with a null default, so callers can tell an unset key apart from false.
		return egaisProperties.getBoolean("testCircuit", null);
	}

	public Duration getWaitUTMStartedTimeout() {
		// 300 seconds, five minutes, unless set.
		return Duration.ofSeconds(egaisProperties.getLongSafe("waitUTMStartedTimeout", 300L));
	}

	public int getConnectionTimeout() {
		return egaisProperties.getIntSafe("connectionTimeout", 30);
	}

	public void setConnectionTimeout(int connectionTimeout) {
		egaisProperties.setString("connectionTimeout", String.valueOf(connectionTimeout));
		save();
	}

	public int getSocketTimeout() {
		return egaisProperties.getIntSafe("socketTimeout", 30);
	}

	public void setSocketTimeout(int socketTimeout) {
		egaisProperties.setString("socketTimeout", String.valueOf(socketTimeout));
		save();
	}

	public boolean isRequestMRPAssigned() {
		// Tells whether RequestMRP has been stored at all, regardless of the fiscal-printer
		// default that isRequestMRP uses.
		return egaisProperties.containsKey("RequestMRP");
	}

	public boolean isRequestMRP() {
		FiscalPrinter fiscalPrinter = VikiBundleManager.getBean(FiscalPrinter.class);
		// When the key is unset, the default is false without a fiscal printer bean and otherwise
		// the active state of license 9.
		return egaisProperties.getBooleanSafe("RequestMRP", fiscalPrinter != null && fiscalPrinter.getLicenseState(9).isActive());
	}

	public void setRequestMRP(boolean requestMRP) {
		egaisProperties.setBoolean("RequestMRP", requestMRP);
		save();
	}

	public boolean isAlertWaybills() {
		// When unset, defaults to on outside test mode and off in test mode.
		return egaisProperties.getBooleanSafe("AlertWaybills", !isTestMode());
	}

	public void setAlertWaybills(boolean value) {
		egaisProperties.setBoolean("AlertWaybills", value);
		save();
	}
}
