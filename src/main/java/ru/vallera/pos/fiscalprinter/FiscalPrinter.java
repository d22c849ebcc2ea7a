/*
 * Declares what the rest of the cash desk asks of the fiscal printer, as one facade over a
 * FiscalPrinterPlugin that getProvider and setProvider reach. Most methods share a name with a
 * plugin method, but several take more, such as a last database number on checks, money documents
 * and Z reports, or return a String where the plugin's method returns nothing. The interface also
 * carries setters for state kept around the device: an error state string, a registration number,
 * a listener and the check design. Only isFoodService has a body here; everything else is left to
 * the implementing class.
 */
package ru.vallera.pos.fiscalprinter;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.GoodsReport;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LiteShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterRegistrationException;
import ru.vallera.utils.BytesUtils;

/**
 * The cash desk's fiscal printer: receipts, shifts, reports and the fiscal storage (FN), through the
 * provider plugin chosen in the config.
 */
public interface FiscalPrinter {

	/**
	 * Names of the marking archives exported from the fiscal storage: Arc_<FN>_<first>_<last>.crpt
	 * (.crpt2 for notifications).
	 */
	Pattern CRPT_FILES_PATTERN = Pattern.compile("Arc_(?<fn>\\d+)_(?<first>\\d+)_(?<last>\\d+)\\.crpt2?");

	/**
	 * Declares no checked exception, unlike FiscalPrinterPlugin.start; getExceptionOnStart is the
	 * member here that hands back a FiscalPrinterException instead of throwing one.
	 */
	void start();
	boolean isComProxyError();
	void keyActivation(String key) throws FiscalPrinterException;
	LicenseState getLicenseState(int licenseCode);
	void validateRegistrationSettings();
	void printDepartReport(DepartReport departReport) throws FiscalPrinterException;
	void printGoodsReport(GoodsReport goodsReport) throws FiscalPrinterException;
	void printLastZReport() throws FiscalPrinterException;
	boolean isFiscalPrinterDateAllowToWork() throws FiscalPrinterException;
	FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus) throws FiscalPrinterException;
	FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException;
	void validateRegistration(RegistrationData data) throws FiscalPrinterRegistrationException;
	String printCurrentFNReport(Cashier cashier) throws FiscalPrinterException;
	void printFNDocument(long docNumber) throws FiscalPrinterException;
	String printCorrection(Correction correction) throws FiscalPrinterException;
	StatusFP getPrinterStatus() throws FiscalPrinterException;
	void updateRequisites() throws FiscalPrinterException;
	long getUnsentOfdDocumentsCount() throws FiscalPrinterException;
	void clearFN() throws FiscalPrinterException;
	CheckDesign getCheckDesign();
	void setCheckDesign(CheckDesign checkDesign);
	void stop() throws FiscalPrinterException;
	LocalDateTime getDate() throws FiscalPrinterException;
	void setDate(LocalDateTime date) throws FiscalPrinterException;
	boolean isShiftOpen() throws FiscalPrinterException;
	long getShiftNumber() throws FiscalPrinterException;
	/**
	 * This overload takes from the caller whether the shift is open; FiscalPrinterPlugin declares
	 * the same pair of getShiftNumber methods.
	 */
	long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException;
	long getLastFiscalDocumentNumber() throws FiscalPrinterException;
	String openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException;
	/**
	 * FiscalPrinterPlugin.printCheck takes only the check and returns nothing; this one also takes
	 * a Long lastDBKpk and returns a String. printMoneyDocument and printZReport below add a Long
	 * in the same way.
	 */
	String printCheck(Check check, Long lastDBKpk) throws FiscalPrinterException;
	void printFullCheckCopy(FullCheckCopy fullCheckCopy) throws FiscalPrinterException;
	String printMoneyDocument(Money money, Long lastDBNum) throws FiscalPrinterException;
	void printServiceDocument(ServiceDocument serviceDocument) throws FiscalPrinterException;
	void printBankReportDocument(BankReportDocument document) throws FiscalPrinterException;
	String printXReport(Report report) throws FiscalPrinterException;
	String printZReport(Report report, Long lastDBKpk, boolean printDocument) throws FiscalPrinterException;
	boolean isMoneyDrawerOpen() throws FiscalPrinterException;
	void openMoneyDrawer() throws FiscalPrinterException;
	ShiftCounters getShiftCounters() throws FiscalPrinterException;
	LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException;
	ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException;
	LocalDateTime getLastFiscalOperationDate();
	int getMaxCharRow();
	int getMaxCharRow(Font font);
	Font getSlipFont();
	ShiftStatusData getStatusData() throws FiscalPrinterException;
	Long getCurrentCash();
	void setDateOnOpenShift(LocalDateTime date) throws FiscalPrinterException;
	void technologicalReset() throws FiscalPrinterException;
	String getArchiveDocument(long documentNumber) throws FiscalPrinterException;
	List<String> getNetworkSettings();
	void setNetworkSettings(List<String> networkSettings) throws FiscalPrinterException;
	LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException;
	OISMStatus getOISMStatus() throws FiscalPrinterException;
	FiscalPrinterException getExceptionOnStart();
	boolean isConnected();
	boolean hasEthernet();
	FiscalPrinterInfo getInfo();
	void resetOFDDestination();
	boolean isFnAlmostFull();
	boolean lastDocumentHasOfdConfirmation();
	/**
	 * Archive file names that match CRPT_FILES_PATTERN carry the storage number and the document
	 * range: Arc_123_1_50.crpt gives the groups fn=123, first=1 and last=50, and the same name
	 * ending in .crpt2 matches as well.
	 */
	Path exportCRPT(long start, long finish, Consumer<String> listener, Consumer<Double> progress);
	/**
	 * The map this returns, keyed by Long with raw bytes as values, is the type saveCrpt2ToFile
	 * takes, so the export has to come before the save. On the plugin, confirmNotificationsRead
	 * takes a map of the same type.
	 */
	Map<Long, byte[]> exportCRPT2(Consumer<String> listener, Consumer<Double> progress);
	NotificationsStatus getNotificationsStatus();
	Path saveCrpt2ToFile(Map<Long, byte[]> docData, Consumer<String> spinnerListener);
	long getLastRegistrationFD();
	boolean isOptionInfoActivated(LicenseOptionInfo optionInfo);
	void setViewCash(boolean value);
	boolean isShowTotals();
	boolean allowPrintGraphics();
	boolean allowRequestFnDocument();
	FnDocument getFnDocumentByFd(long fdNumber);
	boolean setWiFiSettings(String network, String password);
	WiFiStatus getWiFiStatus();
	void updateFirmware(FirmwareUpdateType firmwareType, String url, String md5);
	BufferedImage putLogo(byte[] image);
	BufferedImage putLogo(Path imagePath);
	void removeLogo();
	boolean allowLogo();
	int getLogoWidth();
	int getLogoHeight();
	/**
	 * Takes the same parameters as FiscalPrinterPlugin.validateMarkCode, whose default answers
	 * null. acceptMarkCode and clearMarkCodes mirror plugin methods whose defaults return 0 and do
	 * nothing.
	 */
	String validateMarkCode(String markCode, int tag_2003, long quantity, int partialContent, ValidateInOISMMode validateInOISMMode, int measureTag);
	int acceptMarkCode();
	void clearMarkCodes();
	void setOismHost(String hostAddress);
	String getOismHost();
	void setOismPort(int port);
	Integer getOismPort();
	void setOkpHost(String hostAddress);
	String getOkpHost();
	void setOkpPort(int port);
	Integer getOkpPort();
	Integer getBatteryVoltage();
	Integer getMinimumBatteryVoltage();
	String getFnsUrl();
	boolean isPrintKMResult();
	void setPrintKMResult(boolean value);
	boolean canUseExtraCompactCheckDesignWithNarrowPaper();
	boolean isAvailable();
	boolean isShiftOver();
	boolean isESMCompatible();
	void switchToFirmwareState();
	void forceStop();

	/**
	 * The driver behind this facade, of the type PluginsLoader loads from the plugin configs;
	 * setProvider replaces it.
	 */
	FiscalPrinterPlugin getProvider();

	void setProvider(FiscalPrinterPlugin provider);

	String getErrorState();

	void setErrorState(String errorState);

	void setRegNumber(String regNumber);

	/**
	 * FiscalPrinterListener has one callback, onCheckUnsentDocuments. getUnsentOfdDocumentsCount
	 * and getFirstUnsentDocumentDate query unsent documents directly instead.
	 */
	void setFiscalPrinterListener(FiscalPrinterListener listener);

	boolean isTax20Activate();

	void configCashNumber() throws FiscalPrinterException;

	void prepareForFirmwareUpdate() throws FiscalPrinterException;

	boolean isUseNarrowPaper();

	/**
	 * Registered for catering (FFD 1.2, bit 5 of the additional work modes).
	 */
	default boolean isFoodService() {
		// getInfo is checked for null first, so a provider without info never counts as catering.
		// The test then needs FFD 1.2 or newer by the FFDVersion order before it reads the
		// additional work mode bits.
		FiscalPrinterInfo info = getInfo();
		return info != null && info.useFfd12() && BytesUtils.hasBit(info.getAddWorkMode(), 5);
	}

	void setUseNarrowPaper(boolean useNarrowPaper);
}
