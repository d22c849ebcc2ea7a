/*
 * Reads what the device reports through the ATOL driver object, once in the constructor and again
 * on each updateInfo call, and keeps the results in fields that the getters return without
 * querying the device. Each query sets a data-type parameter, runs the query and reads the result
 * parameters only when the query returned 0. Licences come from a key checked against the factory
 * number, so the status query has to run first. keyActivation replaces the key data and stores the
 * new key in the settings.
 */
package ru.vallera.pos.fiscalprinter.atol;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.atol.drivers10.fptr.IFptr;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseInfo;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.key.CynelinKeyParser;

/**
 * What an ATOL printer reports about itself, read through the driver: the device status
 * (serial number, model, firmware, fiscal flag, logical cash number), the FN serial number and
 * the registration tags (INN 1018, registration number 1037), the FFD version. The program's
 * licences are the key kept in the settings, checked against the factory number.
 */
public class AtolPrinterInfo implements FiscalPrinterInfo {

	private static final Logger logger = LoggerFactory.getLogger(AtolPrinterInfo.class);

	/**
	 * Driver parameter ids and query types; each query in updateInfo pairs a type constant with
	 * the result parameters it reads.
	 */
	private static final int PARAM_SERIAL_NUMBER = 65559;
	private static final int PARAM_DATA_TYPE = 65587;
	private static final int PARAM_LOGICAL_NUMBER = 65589;
	private static final int PARAM_FISCAL = 65591;
	private static final int PARAM_MODEL_NAME = 65603;
	private static final int PARAM_UNIT_VERSION = 65604;
	private static final int PARAM_FN_DATA_TYPE = 65622;
	private static final int PARAM_TAG_NUMBER = 65623;
	private static final int PARAM_TAG_VALUE = 65624;
	private static final int PARAM_FFD_VERSION = 65629;
	private static final int PARAM_FN_FISCAL = 65662;
	private static final int DT_STATUS = 0;
	private static final int FNDT_TAG_VALUE = 0;
	private static final int FNDT_FN_INFO = 2;
	private static final int FNDT_FFD_VERSIONS = 7;

	private final IFptr fptr;
	private String factoryNumber;
	private String modelName;
	private String firmwareVersion;
	private boolean fiscalMode;
	private String fnNumber;
	private String inn;
	private String regNum;
	private FFDVersion ffdVersion = FFDVersion.NON_FFD;
	private long cashNumber;
	/**
	 * Every updateInfo call sets this, either from the stored key or, when validation throws, from
	 * initAlwaysTurnedOn; the licence getters still handle null.
	 */
	private CynelinKeyData cynelinKeyData;

	public AtolPrinterInfo(IFptr fptr) {
		this.fptr = fptr;
		updateInfo();
	}

	public void updateInfo() {
		fptr.setParam(PARAM_DATA_TYPE, DT_STATUS);
		// On a non-zero result, the status fields keep what an earlier call read, or their
		// defaults on the first call.
		if (fptr.queryData() == 0) {
			factoryNumber = StringUtils.trimToNull(fptr.getParamString(PARAM_SERIAL_NUMBER));
			modelName = fptr.getParamString(PARAM_MODEL_NAME);
			firmwareVersion = fptr.getParamString(PARAM_UNIT_VERSION);
			fiscalMode = fptr.getParamBool(PARAM_FISCAL) && fptr.getParamBool(PARAM_FN_FISCAL);
			cashNumber = fptr.getParamInt(PARAM_LOGICAL_NUMBER);
		}
		fptr.setParam(PARAM_FN_DATA_TYPE, FNDT_FN_INFO);
		// A failed query sets fnNumber to null, and trimToNull also turns a blank serial into
		// null.
		fnNumber = (fptr.fnQueryData() == 0) ? StringUtils.trimToNull(fptr.getParamString(PARAM_SERIAL_NUMBER)) : null;
		fptr.setParam(PARAM_FN_DATA_TYPE, FNDT_FFD_VERSIONS);
		// An unknown version value gives NON_FFD, while a failed query leaves the previous version
		// in place.
		if (fptr.fnQueryData() == 0) {
			// the driver reports the version as 100, 105, 110, 120
			switch ((int) fptr.getParamInt(PARAM_FFD_VERSION)) {
				case 100: ffdVersion = FFDVersion.FFD_v1_0; break;
				case 105: ffdVersion = FFDVersion.FFD_v1_05; break;
				case 110: ffdVersion = FFDVersion.FFD_v1_1; break;
				case 120: ffdVersion = FFDVersion.FFD_v1_2; break;
				default: ffdVersion = FFDVersion.NON_FFD;
			}
		}
		inn = readTag(1018);
		regNum = readTag(1037);
		try {
			// Uses the factory number read above; if the status query failed on the first call,
			// that number is null.
			cynelinKeyData = CynelinKeyParser.validate(factoryNumber, SettingsManager.getSettings(LicenseSettings.class).getCynelinKey());
		} catch (Exception e) {
			logger.warn("CynelinKey for ATOL error: {}", e.getMessage());
			// Any exception from reading the settings or from validation is only logged, so
			// updateInfo never fails because of the key.
			cynelinKeyData = new CynelinKeyData(factoryNumber).initAlwaysTurnedOn();
		}
	}

	private String readTag(int tag) {
		// The type is set on every call because the query that ran before may have left another FN
		// data type in place.
		fptr.setParam(PARAM_FN_DATA_TYPE, FNDT_TAG_VALUE);
		fptr.setParam(PARAM_TAG_NUMBER, tag);
		return (fptr.fnQueryData() == 0) ? StringUtils.trimToNull(fptr.getParamString(PARAM_TAG_VALUE)) : null;
	}

	public long getCashNumber() {
		return cashNumber;
	}

	public void setCashNumber(long cashNumber) {
		this.cashNumber = cashNumber;
	}

	public String getModelName() {
		return modelName;
	}

	@Override
	public FiscalPrinterFirmware getFirmware() {
		return new FiscalPrinterFirmware(StringUtils.defaultIfBlank(firmwareVersion, "0"));
	}

	@Override
	public FFDVersion getFfdVersion() {
		return ffdVersion;
	}

	@Override
	public boolean isFiscalMode() {
		return fiscalMode;
	}

	@Override
	public String getINN() {
		return inn;
	}

	@Override
	public String getRegNum() {
		return regNum;
	}

	@Override
	public String getPrinterFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public boolean hasCutter() {
		return true;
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
	public String getFnNumber() {
		return fnNumber;
	}

	@Override
	public Map<Integer, LicenseInfo> getLicenses() {
		// Null key data falls back to the default licence map here and to a fresh LicenseState in
		// getLicenseState.
		return cynelinKeyData != null ? cynelinKeyData.getLicenses() : CynelinKeyData.DEFAULT_LICENSES;
	}

	@Override
	public LicenseState getLicenseState(int licenseCode) {
		return cynelinKeyData != null ? cynelinKeyData.getLicenseState(licenseCode) : new LicenseState(licenseCode);
	}

	public boolean isLicenseOptionActivated(LicenseOptionInfo optionInfo) {
		return cynelinKeyData != null && cynelinKeyData.isLicenseOptionActivated(optionInfo.getBit());
	}

	@Override
	public void keyActivation(String key) throws FiscalPrinterException {
		try {
			// The key is saved only after it validates, so a rejected key changes neither the
			// settings nor the current key data. Any exception is rethrown as
			// FiscalPrinterException with its message.
			cynelinKeyData = CynelinKeyParser.validate(factoryNumber, key);
			SettingsManager.getSettings(LicenseSettings.class).setCynelinKey(key);
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}
}
