package ru.vallera.pos.fiscalprinter.pirit;

import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FirmwareUpdateType;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.OISMMemoryStatus;
import ru.vallera.pos.fiscalprinter.OISMStatus;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WiFiStatus;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Image;
import ru.vallera.pos.fiscalprinter.exception.ComProxyException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterCommunicationException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.AbstractStartPirit;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;
import ru.cynelin.start.configuration.DebugUtils;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

public class StartPirit implements FiscalPrinterPlugin {
	private static final Logger log = LoggerFactory.getLogger(StartPirit.class);
	private AbstractStartPirit pirit;
	private PiritInfo piritInfo;
	@Nullable
	private IPiritConnector pcUnsafe;
	private PiritAgent pa;
	private PiritConfig piritConfig;

	public void printCorrection(Correction correction) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		if (correction.notPrintCheck()) {
			piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
		}
		// The flag set above is cleared in finally, so later documents print on the check ribbon
		// even when this request fails.
		try {

			pc.sendRequest(Command.PRINT_CORRECTION, new OutDataPacket()
				.putStringValue(pa.getCashierName(correction.getCashier()))
				.putDoubleValue(correction.getCashSum().doubleValue())
				.putDoubleValue(correction.getCashlessSum().doubleValue())
				.putDoubleValue(correction.getPrepaidSum().doubleValue())
				.putDoubleValue(correction.getPostpaidSum().doubleValue())
				.putDoubleValue(correction.getBarterSum().doubleValue())
				.putIntValue(getCorrectionType(correction))
				.putDateValue(correction.getReasonDate())
				.putStringValue(correction.getReasonNumber())
				.putNull()
				.putIntValue(PiritTax.getByTax(correction.getTax()).getFiscalId())
				.putNull()
				.putNull()
				.putNull()
				.putNull()
				.putNull()
				.putStringValue(correction.getAddRequisite())
			);


			fillFDAndFP(correction, "");

		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			if (correction.notPrintCheck()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
		}
	}

	/**
	 * Flag byte for a standalone correction: bit 0 for correction by order, bit 1 for
	 * CORRECTION_OUTFLOW, tax mode number from bit 2. Example: by order, outflow, tax mode number
	 * 3 gives 1 + 2 + 12 = 15.
	 */
	private int getCorrectionType(Correction correction) {
		int result = 0;
		result = BytesUtils.setBit(result, 0, correction.getCorrectionType() == CorrectionType.ORDER);
		result = BytesUtils.setBit(result, 1, correction.getPurchaseType() == PurchaseType.CORRECTION_OUTFLOW);
		// система налогообложения - начиная со 2-го бита
		result |= correction.getTaxMode().getNumber() << 2;
		return result;
	}

	/**
	 * Flag byte for a check correction. Bit 0 marks a correction by order, bit 1 an outflow or
	 * outflow refund, bits 2 and up the tax mode number, bit 6 a refund, and bit 7 a device
	 * without FFD 1.2 support. Example: by order, OUTFLOW_REFUND, tax mode number 1, FFD 1.2
	 * supported gives 1 + 2 + 4 + 64 = 71. Tax mode numbers up to 15 fit bits 2–5; a larger one
	 * would spill into bits 6 and 7.
	 */
	private int getCorrectionType(Check check) {
		int result = 0;
		result = BytesUtils.setBit(result, 0, check.getCorrectionType() == CorrectionType.ORDER);
		result = BytesUtils.setBit(result, 7, !getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_2));
		result = BytesUtils.setBit(result, 1, check.getType() == CheckType.OUTFLOW || check.getType() == CheckType.OUTFLOW_REFUND );
		result |= check.getTaxMode().getNumber() << 2;
		result = BytesUtils.setBit(result,6, check.isRefund());
		return result;
	}

	public void technologicalReset() throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		// The reset must finish before restartKKM and restartPirit are called.
		pa.technologicalReset(Now.localDateTime());
		//вызываем после обнуления
		restartKKM(pc);
		restartPirit(pc);
	}

	public void clearFNArchive() throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		pa.clearFNArchive();
		//вызываем после обнуления
		restartKKM(pc);
		restartPirit(pc);
	}

	public List<String> getNetworkSettings() {
		return piritConfig.getNetworkSettings();
	}

	/**
	 * Expects exactly four entries in the order IP, mask, gateway, DNS. Any other count is logged
	 * and ignored without restarting the device.
	 */
	public void setNetworkSettings(List<String> networkSettings) throws FiscalPrinterException {
		if (networkSettings.size() != 4) {
			log.error("Wrong network settings count on {}", networkSettings);
			return;
		}
		String ip = networkSettings.get(0);
		piritConfig.setKktIp(ip);
		String mask = networkSettings.get(1);
		piritConfig.setKktMask(mask);
		String gate = networkSettings.get(2);
		piritConfig.setKktGateway(gate);
		String dns = networkSettings.get(3);
		piritConfig.setKktDns(dns);
		IPiritConnector pc = getPiritConnectorSafe();
		// The restart makes the device pick up the new network settings.
		restartKKM(pc);
	}

	public void resetOFDDestination() {
		piritConfig.resetOFDDestination();
	}

	/**
	 * Returns null when info is not loaded, there is no FN, or the device is autonomous.
	 */
	public LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException {
		boolean useFNAuto = piritInfo != null && piritInfo.useFN() && !piritInfo.isAutonomic();
		return useFNAuto ? pa.getFirstUnsentDocumentDate() : null;
	}

	/**
	 * Returns an empty status unless FFD 1.2 is used. The two queries fail independently, so one
	 * failure only leaves its own fields at their defaults.
	 */
	public OISMStatus getOISMStatus() throws FiscalPrinterException {
		OISMStatus result = new OISMStatus();
		if (!piritInfo.useFfd12()) {
			return result;
		}
		IPiritConnector connector = getPiritConnectorSafe();

		try {
			InDataPacket inDataPacket = connector.sendRequest(Command.MARKED_CODE, 0);
			result.setSavedResultsCount(inDataPacket.getIntValue(4))
					.setIncludedMarkCodesCount(inDataPacket.getIntValue(5))
					.setMemoryStatus(OISMMemoryStatus.parse(inDataPacket.getIntValue(6)));
		} catch (Exception e) {
			log.warn("Can't detect OISM Memory Status. Exception is «{}»", e.getMessage());
		}

		try {
			InDataPacket inDataPacket = connector.sendRequest(Command.MARKED_CODE, 6);
			result.setNotificationsCount(inDataPacket.getIntValue(2))
					.setMemoryUsagePercent(inDataPacket.getIntValue(6));
		} catch (Exception e) {
			log.warn("Can't detect OISM Notifications Status. Exception is «{}»", e.getMessage());
		}

		return result;
	}

	@Override
	public FiscalPrinterInfo getInfo() {
		// Callers get NOT_CONNECTED instead of null before the device is connected.
		return piritInfo != null ? piritInfo : FiscalPrinterInfo.NOT_CONNECTED;
	}

	public boolean hasEthernet() {
		return pirit.getPiritModel().getCapabilities().hasEthernet();
	}

	public boolean isFnAlmostFull() {
		return piritInfo.useFN() && pa.isFnAlmostFull();
	}

	public boolean lastDocumentHasOfdConfirmation() {
		return pa.lastDocumentHasOfdConfirmation();
	}

	/**
	 * PIRIT_2F activates the key through the device info. Other models use the agent, and nothing
	 * is activated when it is absent. Licenses are reread afterwards either way.
	 */
	public void keyActivation(String key) throws FiscalPrinterException {
		if (piritInfo == null) {
			throw new FiscalPrinterException(V.L("Forbidden.PrinterIsNotAvailable"));
		}
		if (piritInfo.getFiscalModel() != VikiFiscalModel.PIRIT_2F) {
			if (pa != null) {
				pa.keyActivation(key);
			}
		} else {
			piritInfo.keyActivation(key);
		}
		piritInfo.fillLicenses(pcUnsafe);
	}

	/**
	 * With no device info a fresh LicenseState for the code is returned.
	 */
	public ru.vallera.pos.fiscalprinter.LicenseState getLicenseState(int licenseCode) {
		if (piritInfo == null) {
			return new LicenseState(licenseCode);
		} else {
			return piritInfo.getLicenseState(licenseCode);
		}
	}

	private FiscalRegistrationData fnRegistrationInner(RegistrationData data, boolean tcpProtocol) throws FiscalPrinterException {
		try {
			// An open shift is force-closed before registration is sent.
			if (isShiftOpen()) {
				getPiritConnectorSafe().sendRequest(Command.FORCE_CLOSE_SHIFT);
			}
			OutDataPacket dp = new OutDataPacket(data.getType().getCommand())
					.putStringValue(data.getRegNumber())
					.putStringValue(data.getInn())
					.putLongValue(TaxMode.toMask(data.getTaxModes()))
					.putLongValue(WorkMode.toMask(data.getWorkModes()))
					.putStringValue(pa.getCashierName(data.getCashier()));

			if (tcpProtocol) {
				Pair<String, String> name = piritConfig.splitRequisiteCentered(data.getName());
				Pair<String, String> address = piritConfig.splitRequisiteCentered(data.getAddress());
				int addWorkMode = 0;
				// Extra work-mode bits are sent only for FFD 1.2. Bits 5 and 6 are also gated by
				// isNewAddModeCompatible, so on other devices they stay zero.
				if (data.getFFDVersion() == FFDVersion.FFD_v1_2) {
					addWorkMode = BytesUtils.setBit(addWorkMode, 1, data.isUseMarkedGoods());
					addWorkMode = BytesUtils.setBit(addWorkMode, 2, data.isUseLombard());
					addWorkMode = BytesUtils.setBit(addWorkMode, 3, data.isUseInsurance());
					if (getInfo().isNewAddModeCompatible()) {
						addWorkMode = BytesUtils.setBit(addWorkMode, 5, data.isUseFoodService());
						addWorkMode = BytesUtils.setBit(addWorkMode, 6, data.isUseWholeSale());
					}
				}
				Version firmware = getInfo().getFirmware().getVersion();
				// The second line of the name and address goes out unchanged. When it is blank,
				// firmware 665.4.30 and newer gets an empty string and older firmware a single
				// space.
				dp.putDateAndTimeValues(data.getDateTime())
						.putStringValue(name.getLeft())
						.putStringValueAsIs(StringUtils.defaultIfBlank(name.getRight(), firmware.ge(Version.of(665, 4, 30)) ? "" : " "))
						.putStringValue(address.getLeft())
						.putStringValueAsIs(StringUtils.defaultIfBlank(address.getRight(), firmware.ge(Version.of(665, 4, 30)) ? "" : " "))
						.putStringValue(data.getPaymentPlace())
						.putStringValue(data.getAutomatNumber())
						.putStringValue(data.getProvider().getName())
						.putStringValue(data.isAutonomic() ? "0000000000" : data.getProvider().getInn())
						.putStringValue(data.getOfdSenderEmail())
						.putStringValue(data.getFnsURL())
						.putIntValue(addWorkMode)
						.putIntValue(data.getFFDVersion().getId());
			}
			// Only FiscalPrinterException passes through as is. Any other failure is rethrown as
			// an unchecked RuntimeException.
			return fillRegistrationData(getPiritConnectorSafe().sendRequest(Command.FN_REGISTRATION, dp));
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	private FiscalRegistrationData fillRegistrationData(InDataPacket dp) {
		FiscalRegistrationData registrationData = new FiscalRegistrationData();
		registrationData.setFiscalDocumentNumber(dp.getLongValueNull(0));
		// In training mode the fiscal sign is a random 10-digit number, not the device value.
		registrationData.setFiscalDocumentSign(getInfo().isTrainingMode() ? RandomStringUtils.randomNumeric(10) : dp.getStringValueNull(1));
		registrationData.setRegistrationDateTime(dp.getDateAndTimeValuesNull(2, 3));
		return registrationData;
	}

	public boolean isLicenseOptionActivated(LicenseOptionInfo optionInfo) {
		if (piritInfo == null) {
			return false;
		}
		if (piritInfo.getFiscalModel() == VikiFiscalModel.PIRIT_2F) {
			return piritInfo.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D);
		} else {
			return (piritInfo.useFN() || piritInfo.isTrainingMode()) && piritConfig.isOptionInfoActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D);
		}
	}

	/**
	 * viewCash and cash drawer money control are always kept opposite. Does nothing when there is
	 * no config.
	 */
	public void setViewCash(boolean value) {
		if (piritConfig != null) {
			piritConfig.setViewCash(value);
			piritConfig.setUseCashDrawerMoneyControl(!value);
		}
	}

	/**
	 * Through ComProxy, graphics need a service version at least ALLOW_BINARY_VERSION. An unknown
	 * version counts as not allowed.
	 */
	public boolean allowPrintGraphics() {
		if (piritInfo == null) {
			return false;
		}
		if (!piritInfo.isUseComProxy()) {
			return true;
		}
		//для comProxy
		return Optional.ofNullable(piritInfo.getComProxyVersion())
				.map(ver -> ver.compareTo(ComProxyService.ALLOW_BINARY_VERSION) >= 0)
				.orElse(false);
	}

	private void putImage(Image image) {
		IPiritConnector pc = getPiritConnectorSafe();
		OutDataPacket sentPacket = new OutDataPacket();
		try {
			// Images 250 pixels wide or wider get a 4-pixel black margin on the right before
			// conversion. Narrower ones are converted as they are.
			BufferedImage bmp = (image.getImage().getWidth() < 250) ? bitmapImage(image.getImage()) : bitmapImage(image.addMargin(new Insets(0, 0, 0, 4), Color.BLACK));
			sentPacket.putIntValue(bmp.getWidth());
			sentPacket.putIntValue(bmp.getHeight());
			sentPacket.putLongValue(image.getAlign());
			if (DebugUtils.isDevelopMode()) { //оригинал для отладки
				ImageIO.write(bmp, "BMP", StartConstants.LOG.resolve("image_original.bmp").toAbsolutePath().toFile());
			}
			// Inversion happens after the first debug dump and before sending, so the second dump
			// matches the bytes sent.
			invertImage(bmp);
			if (DebugUtils.isDevelopMode()) { //инвертированный - что и будет отправлено
				ImageIO.write(bmp, "BMP", StartConstants.LOG.resolve("image_inverted.bmp").toAbsolutePath().toFile());
			}
			// The raw raster bytes are sent, so bitmapImage must return a byte-backed raster. Any
			// other kind fails the cast and surfaces as a communication exception.
			pc.sendBinaryRequest(Command.PRINT_IMAGE, sentPacket, ((DataBufferByte) bmp.getRaster().getDataBuffer()).getData());
		} catch (FiscalPrinterException fpe) {
			log.error(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA") + " ({})", sentPacket, fpe);
			throw fpe;
		} catch (Exception e) {
			log.error(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA") + " ({})", sentPacket, e);
			throw new FiscalPrinterCommunicationException(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA"), CashErrorType.FISCAL_ERROR, e);
		}
	}

	/**
	 * инвертирует каждый байт растра изображения на месте
	 */
	private void invertImage(BufferedImage source) {
		// XOR with 0xFF flips every bit, for example 0x0F becomes 0xF0.
		for (int i = 0; i < ((DataBufferByte) source.getRaster().getDataBuffer()).getData().length; i++) {
			((DataBufferByte) source.getRaster().getDataBuffer()).getData()[i] = (byte) (((DataBufferByte) source.getRaster().getDataBuffer()).getData()[i] ^ 0xFF);
		}
	}

	public boolean allowRequestFnDocument() {
		return true;
	}

	public void checkComProxy() {
		// служба ComProxy нужна только при подключении не через WIFI/TCP и с ФН
		if (!StringUtils.equalsIgnoreCase(getPort(), "WIFI")
				&& !StringUtils.startsWithIgnoreCase(getPort(), "TCP")
				&& getInfo().useFN()
		) {
			// Once RUNNING is seen, the state is cached and the service is not queried again. Any
			// other state is queried on every call.
			if (state != ServiceState.RUNNING) {
				state = getServiceState();
			}
			if (state == ServiceState.NOT_INSTALLED) {
				throw new ComProxyException("Не установлена служба маршрутизации ComProxy", CashErrorType.FATAL_ERROR);
			}
			if (state != ServiceState.RUNNING) {
				throw new ComProxyException("Не запущена служба маршрутизации ComProxy", CashErrorType.FATAL_ERROR);
			}
		}
	}

	@NotNull
	private static ServiceState getServiceState() {
		ComProxyService comproxy = (ComProxyService) ThreadUtils.waitObject(() -> VikiBundleManager.getBean(ComProxyService.class), Duration.ofMillis(100L), Duration.ofSeconds(10L));
		// A missing ComProxyService bean counts as NOT_INSTALLED.
		return Optional.ofNullable(comproxy).map(ComProxyService::getState).orElse(ServiceState.NOT_INSTALLED);
	}

	/**
	 * This initializer runs on every construction, so each new instance queries the service state
	 * once.
	 */
	private ServiceState state = getServiceState();

	public boolean setWiFiSettings(String network, String password) {
		IPiritConnector pc = getPiritConnectorSafe();
		OutDataPacket sentPacket = new OutDataPacket();
		WiFiStatus status = getWiFiStatus();
		// Returns early when the device is already on the requested network and has an IP.
		// Documents go over WiFi only after the settings are accepted.
		if (status != null && status.getNetworkIp() != null && StringUtils.equals(network, status.getNetworkName())) {
			return true;
		}
		try {
			pc.sendRequest(Command.WIFI_SET_PARAMETERS, sentPacket.putIntValue(0).putStringValue(network).putStringValue(password));
			piritConfig.setSendDocumentsWiFi(true);
			return true;
		} catch (Exception e) {
			// пакет содержит пароль сети - в лог не пишем
			log.error(ResBundleFiscalPrinterPirit.getString("ERROR_READ_DATA"), e);
			return false;
		}
	}

	/**
	 * Gathers three parameter groups, 0, 1 and 2. Any failure returns null for the whole status,
	 * which callers must handle.
	 */
	public WiFiStatus getWiFiStatus() {
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			WiFiStatus result = new WiFiStatus();
			InDataPacket dp = pc.sendRequest(Command.WIFI_GET_PARAMETERS, new OutDataPacket().putIntValue(0));
			result.setNetworkName(dp.getStringValueNull(0));
			result.setOwnIp(dp.getStringValueNull(1));
			InDataPacket dp1 = pc.sendRequest(Command.WIFI_GET_PARAMETERS, new OutDataPacket().putIntValue(1));
			result.setOwnName(dp1.getStringValueNull(0));
			result.setNetworkIp(dp1.getStringValueNull(1));
			InDataPacket dp2 = pc.sendRequest(Command.WIFI_GET_PARAMETERS, new OutDataPacket().putIntValue(2));
			result.setMac(StringUtils.upperCase(dp2.getStringValueNull(0)));
			return result;
		} catch (Exception e) {
			log.error("Can't get WiFi parameters", e);
			return null;
		}
	}

	public void updateFirmware(FirmwareUpdateType firmwareType, String url, String md5) {
		StopTimer timer = new StopTimer();
		try {
			IPiritConnector pc = getPiritConnectorSafe();
			pc.sendRequest(Command.WIFI_UPDATE_FIRMWARE, new OutDataPacket(firmwareType.getRequestNumber())
					.putStringValue(url)
					.putStringValue(md5));
		} finally {
			// Elapsed time is logged even when the request throws. The exception still propagates.
			log.debug("Update firmware {} executed in {}", firmwareType.name(), timer.getElapsedTimeAsString());
		}
	}
}
