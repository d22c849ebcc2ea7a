package ru.vallera.pos.fiscalprinter;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.cynelin.semver.Version;
import ru.cynelin.start.catalog.Tax;

/**
 * What the fiscal printer reports about itself: model, firmware, fiscal storage (FN), registration
 * and licences. What a device does not report has a default here.
 */
public interface FiscalPrinterInfo {

	/**
	 * What is known while no printer is connected: nothing, no licences, no fiscal mode.
	 */
	FiscalPrinterInfo NOT_CONNECTED = new FiscalPrinterInfo() {

		private final FiscalPrinterFirmware firmware = new FiscalPrinterFirmware(0);

		@Override
		public FiscalPrinterFirmware getFirmware() {
			return firmware;
		}

		@Override
		public FFDVersion getFfdVersion() {
			return FFDVersion.NON_FFD;
		}

		@Override
		public boolean isFiscalMode() {
			return false;
		}

		@Override
		public String getINN() {
			return null;
		}

		@Override
		public String getRegNum() {
			return null;
		}

		@Override
		public String getPrinterFirmwareVersion() {
			return null;
		}

		@Override
		public boolean hasCutter() {
			return false;
		}

		@Override
		public boolean isEmulator() {
			return false;
		}

		@Override
		public String getFactoryNumber() {
			return null;
		}

		@Override
		public String getFnNumber() {
			return null;
		}

		@Override
		public Map<Integer, LicenseInfo> getLicenses() {
			return Collections.emptyMap();
		}

		@Override
		public LicenseState getLicenseState(int licenseCode) {
			return new LicenseState(licenseCode);
		}

		@Override
		public void keyActivation(String key) {
		}
	};

	FiscalPrinterFirmware getFirmware();

	FFDVersion getFfdVersion();

	boolean isFiscalMode();

	String getINN();

	String getRegNum();

	String getPrinterFirmwareVersion();

	boolean hasCutter();

	boolean isEmulator();

	String getFactoryNumber();

	String getFnNumber();

	/**
	 * The licences as the device reports them, by licence code.
	 */
	Map<Integer, LicenseInfo> getLicenses();

	LicenseState getLicenseState(int licenseCode);

	void keyActivation(String key);

	/**
	 * The program's licences kept on the device; the same as {@link #getLicenses()} unless a device
	 * keeps them apart.
	 */
	default Map<Integer, LicenseInfo> getCynelinKeys() {
		return getLicenses();
	}

	default boolean useFN() {
		return getFnNumber() != null;
	}

	default boolean isFNClosed() {
		return false;
	}

	default boolean isTestFN() {
		return false;
	}

	default boolean isFNRegistered() {
		return isFiscalMode();
	}

	/**
	 * Whether the device accepts work (the device's own authorization flag, where it has one).
	 */
	default boolean isAuthorized() {
		return true;
	}

	/**
	 * Lines between the print head and the cutter, fed before a cut.
	 */
	default int getLinesBeforeCut() {
		return 0;
	}

	default boolean isTrainingMode() {
		return false;
	}

	default VikiFiscalModel getFiscalModel() {
		return null;
	}

	default String getReadableFiscalModelName() {
		return getFiscalModel() != null ? getFiscalModel().toString() : "";
	}

	default Set<WorkMode> getWorkModes() {
		return Collections.emptySet();
	}

	default Set<TaxMode> getTaxModes() {
		return Collections.singleton(TaxMode.DEFAULT);
	}

	default boolean isAutonomic() {
		return getWorkModes().contains(WorkMode.AUTONOMIC);
	}

	default int getAddWorkMode() {
		return getWorkModes().contains(WorkMode.AUTOMATIC) ? 1 : 0;
	}

	default FFDVersion getMaxFfdFnVersion() {
		return getFfdVersion();
	}

	default boolean useFfd105() {
		return getFfdVersion().isSupported(FFDVersion.FFD_v1_05);
	}

	default boolean useFfd12() {
		return getFfdVersion().isSupported(FFDVersion.FFD_v1_2);
	}

	default String getOfdFullAddress() {
		return null;
	}

	default String getPrinterSerialNumber() {
		return getFactoryNumber();
	}

	default LocalDate getExpirationDate() {
		return null;
	}

	default LocalDateTime getRegistrationDateTime() {
		return null;
	}

	default String getDriverVersion() {
		return null;
	}

	default Version getComProxyVersion() {
		return null;
	}

	default boolean isUseComProxy() {
		return false;
	}

	default boolean isUseVikiDriver() {
		return false;
	}

	default boolean hasWiFiHardware() {
		return false;
	}

	default boolean isConnectByNetwork() {
		return false;
	}

	default boolean isPrintKMCopySupported() {
		return false;
	}

	default boolean isNewAddModeCompatible() {
		return false;
	}

	default boolean isSupportTransferPartialQuantity() {
		return false;
	}

	default boolean notUseMarked() {
		return false;
	}

	/**
	 * Tax rates with ids below 6 are known to every device; newer ones need newer firmware.
	 */
	default boolean isTaxCompatible(Tax tax) {
		return tax.getId() < 6;
	}

	/**
	 * Suffix of the print template file made for this device, "" for the common template.
	 */
	default String getTemplateSuffix(String template) {
		return "";
	}

	/**
	 * How long (ms) a status request may take.
	 */
	default Long getStatusTimeout() {
		return 10000L;
	}
}
