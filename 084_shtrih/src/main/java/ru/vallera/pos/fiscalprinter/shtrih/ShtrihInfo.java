/*
 * Collects and caches a Shtrih fiscal printer's identity and configuration by querying
 * ShtrihDriverConnector: state, factory number, name, firmware, last fiscalization result, tax and
 * work modes, OFD connection data, and FN number and life state. The constructor loads settings,
 * runs updateInfo, then validates the license key against the factory number that updateInfo just
 * read. updateInfo also writes the shop name and address into table 4 on the device and pushes the
 * OFD provider into OfdSettings, so it changes device and settings state rather than only reading
 * it. Most getters return cached fields, while a few ask the connector on every call.
 */
package ru.vallera.pos.fiscalprinter.shtrih;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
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
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.fiscalprinter.shtrih.exceptions.ShtrihException;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.ShtrihFNStateOne;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.ShtrihFiscalizationResult;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.ShtrihStateDescription;
import ru.vallera.pos.fiscalprinter.shtrih.presentation.TableStructure;
import ru.vallera.pos.fiscalprinter.utils.StringAlignFormatter;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.key.CynelinKeyParser;

public class ShtrihInfo implements FiscalPrinterInfo {

	private static final Logger LOG = LoggerFactory.getLogger(ShtrihInfo.class);
	private final LicenseSettings licenseSettings;
	private final OfdSettings odfSettings;
	private final CashSettings cashSettings;
	private final ShtrihDriverConnector connector;
	/**
	 * Set by updateInfo; getINN and getPrinterSerialNumber read it without a null check.
	 */
	private ShtrihStateDescription deviceState;
	private String deviceName;
	/**
	 * Replaced by keyActivation only after a key validates; otherwise holds the constructor's
	 * result or its fallback.
	 */
	private CynelinKeyData cynelinKeyData;

	/**
	 * Stays null while the FN state cannot be read, which makes useFN return false.
	 */
	private String fnNumber;

	private String factoryNumber; // Заводской номер
	private ShtrihFiscalizationResult fiscalizationResult;
	private FiscalPrinterFirmware firmwareVersion;
	private String ofdAddress;
	private int ofdPort;
	private boolean fiscalMode;
	/**
	 * Both sets start empty so the getters return a set even when fillTaxAndWorkModes fails.
	 */
	private Set<TaxMode> taxModes = Collections.emptySet();
	private Set<WorkMode> workModes = Collections.emptySet();

	/**
	 * Settings are loaded before updateInfo because fillCliche and fillOFDProvider use them, and
	 * updateInfo must run before key validation because it sets factoryNumber.
	 */
	public ShtrihInfo(ShtrihDriverConnector connector) throws ShtrihException {
		this.connector = connector;
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		odfSettings = SettingsManager.getSettings(OfdSettings.class);
		licenseSettings = SettingsManager.getSettings(LicenseSettings.class);
		updateInfo();
		try {
			// Any validation failure falls back to key data built from the factory number with
			// initAlwaysTurnedOn, so a bad or absent key does not stop construction.
			cynelinKeyData = CynelinKeyParser.validate(factoryNumber, licenseSettings.getCynelinKey());
			LOG.debug("cynelinKeyData:\n{}", cynelinKeyData);
		} catch (Exception e) {
			LOG.warn("CynelinKey error", e);
			cynelinKeyData = new CynelinKeyData(factoryNumber).initAlwaysTurnedOn();
		}
		LOG.trace("leaving start(). Device name is: {}; and the device state is: {}", deviceName, deviceState);
	}

	private void fillCliche() {
		try {
			TableStructure tableStructure = connector.getTableStructure(4);
			// Characters per line in the normal font; used both to center text and to wrap the
			// address.
			int width = connector.getFontProperties(Font.NORMAL).getCharsCount();
			// Затираем первые три строки клише
			for (int i = 1; i < 4; i++) {
				connector.writeTable(4, i, 1, "");
			}
			// The organization name is used when the shop name is blank; if both are blank, row 4
			// is written empty.
			String shopName = StringUtils.defaultIfBlank(cashSettings.getShopName(), cashSettings.getShopOrganization());
			connector.writeTable(4, 4, 1,
							StringUtils.isNotBlank(shopName) ? StringUtils.center(shopName, width) : "");
			if (!StringUtils.isBlank(cashSettings.getShopAddress())) {
				int startRow = 5;
				// At most two wrapped address rows are kept: after writing row 5 startRow is 6 and
				// the loop goes on, after row 6 it is 7 and the loop breaks, so a third wrapped
				// row is dropped.
				for (Row row : StringAlignFormatter.splitStringToRowList(cashSettings.getShopAddress(), width)) {
					connector.writeTable(4, startRow++, 1, StringUtils.center(row.getValue(), width));
					if (startRow > 6) {
						break;
					}
				}
			} else {
				// Пробел в 5 строку и пустая 6 строка
				connector.writeTable(4, 5, 1, " ");
				connector.writeTable(4, 6, 1, "");
			}
			// Clears rows 7 through the table's row count inclusive, which is why the table
			// structure is read first.
			for (int i = 7; i <= tableStructure.getRowsCount(); i++) {
				connector.writeTable(4, i, 1, "");
			}
		} catch (Exception e) {
			LOG.warn("Can't fillCliche. {}", e.getMessage());
		}
	}

	/**
	 * The first four reads are unguarded, so a connector failure there reaches the caller.
	 * fiscalizationResult must be set before fillTaxAndWorkModes, which must run before
	 * fillOFDProvider because that checks for AUTONOMIC in workModes.
	 */
	public void updateInfo() {
		deviceState = connector.getState();
		factoryNumber = connector.readTable(18, 1, 1).toString();
		deviceName = connector.getDeviceName();
		firmwareVersion = connector.getShortState().getFirmware();
		try {
			fiscalizationResult = connector.getLastFiscalizationResult();
		} catch (Exception e) {
			LOG.warn("Can't get last registration result. {}", e.getMessage());
		}
		fillCliche();
		fillTaxAndWorkModes();
		fillOFDProvider();
		try {
			ShtrihFNStateOne fnState = connector.getFNState();
			fnNumber = fnState.getFnNum();
			// fiscalMode follows bit 1 of the FN life state; isFNClosed separately checks bit 2.
			fiscalMode = BytesUtils.hasBit(fnState.getLifeState(), 1);
		} catch (Exception e) {
			LOG.warn("Can't get FN data. result. {}", e.getMessage());
		}
		LOG.debug("ShtrihInfo: {}", toString());
	}

	private void fillTaxAndWorkModes() {
		try {
			// This value is shifted left by 8 before WorkMode.forMask, so its low byte becomes
			// bits 8 to 15 of the mask; for example 0x03 gives 0x300.
			long agents = (int) connector.readTable(18, 1, 16);
			// With a fiscalization result, its tax and work modes are used and the agent-derived
			// modes are added to them; without one, tax modes are empty and work modes come only
			// from the agent mask.
			if (fiscalizationResult != null) {
				taxModes = fiscalizationResult.getTax();
				workModes = fiscalizationResult.getWorkMode();
				workModes.addAll(WorkMode.forMask(agents << 8));
			} else {
				taxModes = Collections.emptySet();
				workModes = WorkMode.forMask(agents << 8);
			}
		} catch (Exception e) {
			LOG.warn("Can't fillTaxAndWorkModes. {}", e.getMessage());
		}
	}

	private void fillOFDProvider() {
		try {
			if (getWorkModes().contains(WorkMode.AUTONOMIC)) {
				// In autonomic mode the OFD tables are not read, so ofdAddress and ofdPort keep
				// their previous values.
				odfSettings.setOfdProvider(new OfdProvider());
			} else {
				String ofdName = connector.readTable(18, 1, 10).toString();
				String ofdUrl = connector.readTable(18, 1, 11).toString();
				String ofdINN = connector.readTable(18, 1, 12).toString();
				String ofdSenderEmail = connector.readTable(18, 1, 15).toString();
				// Only the address and port are cached in fields, for getOfdFullAddress; the other
				// values go only into OfdSettings.
				ofdAddress = connector.readTable(19, 1, 1).toString();
				ofdPort = (int) connector.readTable(19, 1, 2);
				odfSettings.setOfdProvider(new OfdProvider(ofdName, ofdINN, ofdAddress, ofdPort, ofdUrl));
				odfSettings.setSenderEmail(ofdSenderEmail);
			}
		} catch (Exception e) {
			LOG.warn("Can't fillOFDProvider. {}", e.getMessage());
		}
	}

	@Override
	public String getTemplateSuffix(String deviceName) {
		return "_shtrih";
	}

	public ShtrihStateDescription getDeviceState() {
		return deviceState;
	}

	@Override
	public boolean isEmulator() {
		return false;
	}

	@Override
	public String getFactoryNumber() {
		return factoryNumber;
	}

	@Override
	public boolean isFiscalMode() {
		return fiscalMode;
	}

	public String getINN() {
		String inn = deviceState.getInn();
		// An INN of "0", or a blank one, is reported as null; otherwise it is trimmed, so " 123 "
		// becomes "123".
		return StringUtils.equals(inn, "0") ? null : StringUtils.trimToNull(inn);
	}

	@Override
	public boolean useFN() {
		return fnNumber != null;
	}

	@Override
	public boolean isFNClosed() {
		// Reads the FN state from the device on each call instead of using the cached fields.
		return BytesUtils.hasBit(connector.getFNState().getLifeState(), 2);
	}

	@Override
	public String getRegNum() {
		return fiscalizationResult != null ? fiscalizationResult.getRegNum() : null;
	}

	@Override
	public String getFnNumber() {
		return fnNumber;
	}

	@Override
	public boolean isTestFN() {
		return connector.isTestFN();
	}

	@Override
	public boolean isFNRegistered() {
		return fiscalizationResult != null;
	}

	@Override
	public boolean hasCutter() {
		// A null answer from the connector counts as no cutter.
		return ObjectUtils.defaultIfNull(connector.hasCutter(), false);
	}

	@NotNull
	public FiscalPrinterFirmware getFirmware() {
		return firmwareVersion;
	}

	@Override
	public FFDVersion getFfdVersion() {
		return connector.getFfdVersion();
	}

	@Override
	public VikiFiscalModel getFiscalModel() {
		return VikiFiscalModel.SHTRIH;
	}

	@Override
	public String getReadableFiscalModelName() {
		return deviceName;
	}

	public Set<WorkMode> getWorkModes() {
		return workModes;
	}

	public Set<TaxMode> getTaxModes() {
		return taxModes;
	}

	@Override
	public String getOfdFullAddress() {
		// If the OFD values were never read, this gives "null:0".
		return String.format("%s:%d", ofdAddress, ofdPort);
	}

	@Override
	public String getPrinterSerialNumber() {
		return deviceState.getSerialNumber();
	}

	@Override
	public String getPrinterFirmwareVersion() {
		return firmwareVersion.getVersionWithBuild();
	}

	@Override
	public LocalDate getExpirationDate() {
		return connector.getFNExpirationTime();
	}

	@Override
	public LocalDateTime getRegistrationDateTime() {
		return fiscalizationResult != null ? fiscalizationResult.getFiscalizationDate() : null;
	}

	@Override
	public boolean isAuthorized() {
		return true;
	}

	@Override
	public int getLinesBeforeCut() {
		return connector.getLinesBetweenThermoHeadAndKnife();
	}

	@Override
	public boolean isAutonomic() {
		return getWorkModes().contains(WorkMode.AUTONOMIC);
	}

	@Override
	public Map<Integer, LicenseInfo> getLicenses() {
		// Falls back to the default license map when there is no key data.
		return cynelinKeyData != null ? cynelinKeyData.getLicenses() : CynelinKeyData.DEFAULT_LICENSES;
	}

	@Override
	public LicenseState getLicenseState(int licenseCode) {
		return cynelinKeyData != null ? cynelinKeyData.getLicenseState(licenseCode) : new LicenseState(licenseCode);
	}

	@Override
	public void keyActivation(String key) {
		try {
			// The key is saved to license settings only after it validates; on failure the old key
			// data stays and the error is rethrown as FiscalPrinterException.
			cynelinKeyData = CynelinKeyParser.validate(factoryNumber, key);
			licenseSettings.setCynelinKey(key);
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}

	@Override
	public String getDriverVersion() {
		return connector.getDriverVersion();
	}

	@Override
	public String toString() {
		// Catches exceptions from the fields' own toString calls and falls back to
		// Object.toString, so the debug log in updateInfo cannot fail.
		try {
			return new StringJoiner(", ", ShtrihInfo.class.getSimpleName() + "[", "]")
					.add("deviceState=" + deviceState)
					.add("deviceName='" + deviceName + "'")
					.add("cynelinKeyData=" + cynelinKeyData)
					.add("fnNumber='" + fnNumber + "'")
					.add("factoryNumber='" + factoryNumber + "'")
					.add("fiscalizationResult=" + fiscalizationResult)
					.add("firmwareVersion=" + firmwareVersion)
					.add("ofdAddress='" + ofdAddress + "'")
					.add("ofdPort=" + ofdPort)
					.add("fiscalMode=" + fiscalMode)
					.add("taxModes=" + ObjectUtils.defaultIfNull(taxModes, Collections.emptySet()))
					.add("workModes=" + ObjectUtils.defaultIfNull(workModes, Collections.emptySet()))
					.toString();
		} catch (Exception e) {
			return super.toString();
		}
	}

}
