/*
 * Reads status, common and registration data from a Mercury device through the connector and keeps
 * the three responses in fields. Most getters answer from those cached copies, and a few return
 * fixed values. The constructor loads the license and OFD settings, calls updateInfo, then
 * validates the stored license key against the factory number. updateInfo must run before any
 * getter that reads the cached responses, and it also copies the registered OFD details into the
 * OFD settings. keyActivation replaces the key data and saves a new key only after it validates.
 */
package ru.vallera.pos.fiscalprinter.mercury;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FirmwareType;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.FnInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.Ofd;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetCommonInfoResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetRegistrationInfoResponse;
import ru.vallera.pos.fiscalprinter.mercury.connector.MercuryConnector;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.key.CynelinKeyParser;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.DebugUtils;

public class MercuryInfo implements FiscalPrinterInfo {
	private static final Logger LOG = LoggerFactory.getLogger(MercuryInfo.class);
	private final LicenseSettings licenseSettings;
	private final OfdSettings ofdSettings;
	private final MercuryConnector connector;

	/**
	 * The cached responses below are a snapshot that changes only when updateInfo runs again, so
	 * the getters may return stale device data until then.
	 */
	private CynelinKeyData cynelinKeyData;
	private FnInfo fnInfo;
	private GetCommonInfoResponse commonInfo;
	private GetRegistrationInfoResponse registrationInfoResponse;

	public MercuryInfo(MercuryConnector connector) {
		this.connector = connector;
		licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
		ofdSettings = SettingsManager.getSettings(OfdSettings.class);
		// This must come before key validation, because getFactoryNumber reads commonInfo, which
		// is null until updateInfo fills it.
		updateInfo();
		try {
			cynelinKeyData = CynelinKeyParser.validate(getFactoryNumber(), licenseSettings.getCynelinKey());
			LOG.debug("cynelinKeyData:\n{}", cynelinKeyData);
		} catch (Exception e) {
			LOG.warn("CynelinKey error", e);
			// Any validation failure, including a missing or malformed stored key, falls back to
			// key data built from the factory number alone with a warning logged, so
			// cynelinKeyData is set on both paths.
			cynelinKeyData = new CynelinKeyData(getFactoryNumber()).initAlwaysTurnedOn();
		}
		// This runs after either path, so in develop mode the extra license is added to validated
		// and fallback key data alike.
		if (DebugUtils.isDevelopMode()) {
			cynelinKeyData.putLicense(new LicenseInfo(7, 3));
		}

	}

	public void updateInfo() {
		// Each line is a separate request through the connector, and fillOFDProvider must follow
		// the registration fetch because it reads registrationInfoResponse.
		fnInfo = connector.getStatus().getFnInfo();
		commonInfo = connector.getCommonInfo();
		registrationInfoResponse = connector.getRegistrationInfo();
		fillOFDProvider();
	}

	private void fillOFDProvider() {
		Ofd ofd = registrationInfoResponse.getRegistrationInfo().getOfd();
		// This overwrites the provider in the OFD settings with the name, INN, URL and port from
		// the device's registration record, plus a fixed tax-service site string.
		ofdSettings.setOfdProvider(OfdProvider.of(ofd.getName(), ofd.getInn(), ofd.getUrl(), ofd.getPort(), "www.nalog.ru"));
		ofdSettings.setSenderEmail(ofdSettings.getSenderEmail());
	}

	// Получение макс. количества символов в строке на обычном шрифте (SMALL)
	public int getMaxCharRow() {
		// Element 0 of the characters-per-line array is taken as the normal font width, so the
		// array must have at least one element.
		return commonInfo.getCpl()[0];
	}

	// Получение макс. количества символов в строке
	public int getMaxCharRow(Font font) {
		// A device that reports one width uses it for every font: with cpl {48}, DOUBLE also
		// returns 48.
		if (commonInfo.getCpl().length < 2) {
			return commonInfo.getCpl()[0];
		}
		// With cpl {48, 24}, DOUBLE and DOUBLEWIDTH return 24, and every other font, including any
		// later-added one through default, returns 48.
		switch (font) {
		case DOUBLE:
		case DOUBLEWIDTH:
			return commonInfo.getCpl()[1];
		case SMALL:
		case MAIN:
		case MAIN_OLD:
		default:
			return commonInfo.getCpl()[0];
		}
	}

	// признак, работает ли данный драйвер ККМ в эмуляции или нет.
	// Возможные значения : true или false.
	@Override
	public boolean isEmulator() {
		return false;
	}

	// Получение заводского номера ККМ.
	// Возможные значения : строка.
	@Override
	public String getFactoryNumber() {
		return commonInfo.getKktNum();
	}

	// признак, находится ли ККМ в фискальном режиме или нет.
	// Возможные значения : true или false.
	@Override
	public boolean isFiscalMode() {
		// The FN counts as fiscal only for status codes 1 or 2. Status 0 means a closed archive in
		// isFNClosed, so these two methods are never both true.
		return fnInfo.getStatus() == 1 || fnInfo.getStatus() == 2;
	}

	// Получение ИНН владельца.
	@Override
	public String getINN() {
		return registrationInfoResponse.getRegistrationInfo().getOwner().getInn();
	}

	// признак, используется ли ФН или нет.
	// Возможные значения : true или false.
	@Override
	public boolean useFN() {
		return true;
	}

	// признак, закрыт ли архив ФН или нет.
	// Возможные значения : true или false.
	@Override
	public boolean isFNClosed() {
		return fnInfo.getStatus() == 0;
	}

	// Получение регистрационного номера ККТ.
	@Override
	public String getRegNum() {
		return registrationInfoResponse.getRegistrationInfo().getKkt().getRegNum();
	}

	// Получение порядкового номера ФН.
	@Override
	public String getFnNumber() {
		return fnInfo.getFnNum();
	}

	// признак, используется ли тестовый ФН или нет.
	// Возможные значения : true или false.
	@Override
	public boolean isTestFN() {
		return false;
	}

	// признак, содержит ли ФН информацию о регистрации ККТ.
	// Возможные значения : true или false.
	@Override
	public boolean isFNRegistered() {
		return registrationInfoResponse.isRegistered();
	}

	// опция, имеет ли модель принтера отрезчик.
	// Возможные значения : true или false.
	@Override
	public boolean hasCutter() {
		return false;
	}

	// Получение версии прошивки принтера.
	@Override
	@NotNull
	public FiscalPrinterFirmware getFirmware() {
		// These values are fixed and are not read from the device. The device's own program
		// version comes from getPrinterFirmwareVersion.
		return new FiscalPrinterFirmware("1.0.0").setNeedUpgrade(false).setType(FirmwareType.mercury).setNotSupported(false);
	}

	// Получение версии ФФД, с которой работает касса
	@Override
	public FFDVersion getFfdVersion() {
		// Only exact matches count, so a reported version such as 1.2.0 maps to NON_FFD.
		if (commonInfo.getFfdKktVer().equals(Version.of(1, 0, 5))) {
			return FFDVersion.FFD_v1_05;
		}
		if (commonInfo.getFfdKktVer().equals(Version.of(1, 0, 0))) {
			return FFDVersion.FFD_v1_0;
		}
		if (commonInfo.getFfdKktVer().equals(Version.of(1, 1, 0))) {
			return FFDVersion.FFD_v1_1;
		}
		return FFDVersion.NON_FFD;
	}

	@Override
	public VikiFiscalModel getFiscalModel() {
		return VikiFiscalModel.MERCURY;
	}

	@Override
	public String getReadableFiscalModelName() {
		return commonInfo.getModel();
	}

	// признак, доступный режим работы ККТ.
	@Override
	public Set<WorkMode> getWorkModes() {
		return registrationInfoResponse.getRegistrationInfo().getWorkModes();
	}

	@Override
	public Set<TaxMode> getTaxModes() {
		return registrationInfoResponse.getRegistrationInfo().getTaxModes();
	}

	@Override
	public String getOfdFullAddress() {
		return registrationInfoResponse.getRegistrationInfo().getKkt().getAddress();
	}

	@Override
	public String getPrinterSerialNumber() {
		// This returns the same field as getFactoryNumber.
		return commonInfo.getKktNum();
	}

	@Override
	public String getPrinterFirmwareVersion() {
		return commonInfo.getProgramVer();
	}

	@Override
	public LocalDate getExpirationDate() {
		// No expiration date is reported, so callers receive null and must handle it.
		return null;
	}

	@Override
	public LocalDateTime getRegistrationDateTime() {
		return registrationInfoResponse.getRegistrationInfo().getDateTime();
	}

	@Override
	public boolean isAuthorized() {
		// Authorization uses the same registration flag as isFNRegistered.
		return registrationInfoResponse.isRegistered();
	}

	@Override
	public int getLinesBeforeCut() {
		return 0;
	}

	@Override
	public Map<Integer, LicenseInfo> getLicenses() {
		// The fallbacks apply only when cynelinKeyData is null. After the constructor it has been
		// assigned on both of its branches.
		return cynelinKeyData != null ? cynelinKeyData.getLicenses() : CynelinKeyData.DEFAULT_LICENSES;
	}

	@Override
	public LicenseState getLicenseState(int licenseCode) {
		return cynelinKeyData != null ? cynelinKeyData.getLicenseState(licenseCode) : new LicenseState(licenseCode);
	}

	@Override
	public void keyActivation(String key) {
		try {
			// Validation comes first, so the key is saved to settings only when it validates. If
			// it fails, the previous key data stays in place and the error is rethrown as a
			// FiscalPrinterException with the same message.
			cynelinKeyData = CynelinKeyParser.validate(getFactoryNumber(), key);
			licenseSettings.setCynelinKey(key);
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}

	@Override
	public String getDriverVersion() {
		// Unlike most getters, this asks the connector on every call instead of reading a cached
		// response.
		return connector.getDriverInfo().getDriverVer();
	}
}
