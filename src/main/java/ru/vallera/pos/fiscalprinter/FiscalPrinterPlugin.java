/*
 * Contract every fiscal printer driver fulfils. The abstract methods cover what each device must
 * do: shifts, checks, money documents, reports, status, counters and licences. The defaults cover
 * optional features, and many of them answer null rather than an empty object, so callers have to
 * check results before use. Some defaults chain to other members: startIfConfigured calls start,
 * getAvailableDevices calls getAvailableDevice, the two-argument startDevice calls the
 * one-argument one, and printTestReceipt calls printServiceDocument. Overriding the target of such
 * a chain therefore changes the caller too.
 */
package ru.vallera.pos.fiscalprinter;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LiteShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.start.VikiFiscalModel;

/**
 * A fiscal printer driver (provider), loaded by {@link ru.vallera.pos.PluginsLoader} from the
 * fiscalPrinter plugin configs. What a device cannot do has a default here: a query answers "no",
 * a command fails with a {@link FiscalPrinterException}.
 */
public interface FiscalPrinterPlugin {

	/**
	 * Unlike FiscalPrinter.start, this throws. The default startIfConfigured calls it, so a driver
	 * that overrides only start still starts through startIfConfigured.
	 */
	void start() throws FiscalPrinterException;

	long getLastFiscalDocumentNumber() throws FiscalPrinterException;

	LastDocumentData getLastDocumentData();

	long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException;

	boolean isShiftOpen() throws FiscalPrinterException;

	void openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException;

	long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException;

	ShiftCounters getShiftCounters() throws FiscalPrinterException;

	/**
	 * Returns nothing. The document numbers come from separate queries:
	 * getLastFiscalDocumentNumber, getLastDocNum and getLastDocNumAfterCheckFiscalization.
	 */
	void printCheck(Check check) throws FiscalPrinterException;

	void printMoneyDocument(Money moneyDocument, Long sybasePKB) throws FiscalPrinterException;

	void printXReport(Report xReport) throws FiscalPrinterException;

	void printZReport(Report zReport, boolean printDocument) throws FiscalPrinterException;

	LocalDateTime getDate() throws FiscalPrinterException;

	boolean isMoneyDrawerOpen() throws FiscalPrinterException;

	void openMoneyDrawer() throws FiscalPrinterException;

	void setDate(LocalDateTime date) throws FiscalPrinterException;

	void printServiceDocument(SimpleServiceDocument document) throws FiscalPrinterException;

	long getCashNumber() throws FiscalPrinterException;

	void setCashNumber(long cashNumber) throws FiscalPrinterException;

	int getMaxCharRow();

	long getShiftNumber() throws FiscalPrinterException;

	long getCountCashIn() throws FiscalPrinterException;

	long getCountCashOut() throws FiscalPrinterException;

	long getCountAnnul() throws FiscalPrinterException;

	long getSPND() throws FiscalPrinterException;

	/**
	 * Defaults to 0, so a driver that cannot report the cash amount gives the same answer as an
	 * empty drawer rather than an error.
	 */
	default long getCashAmount() throws FiscalPrinterException {
		return 0;
	}

	StatusFP getStatus() throws FiscalPrinterException;

	ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException;

	LocalDateTime getLastFiscalOperationDate();

	void postProcessNegativeScript() throws FiscalPrinterException;

	void printDocument(List<DocumentSection> document, FiscalDocument fiscalDocument) throws FiscalPrinterException;

	int getMaxCharRow(Font font);

	void setShopOrganization(String shopOrganization) throws FiscalPrinterException;

	void setShopAddress(String shopAddr) throws FiscalPrinterException;

	FiscalPrinterInfo getInfo();

	/**
	 * Does nothing by default. A line sent to a driver that does not override this is not printed,
	 * and no exception is raised.
	 */
	default void printLine(FontLine fontLine) throws FiscalPrinterException {
	}

	void keyActivation(String path);

	LicenseState getLicenseState(int licenseCode);

	/**
	 * Starts the device if its connection is configured; false when it is not, and the caller falls
	 * back to another provider. By default the plugin needs no connection settings.
	 */
	default boolean startIfConfigured(long detectTimeout) throws FiscalPrinterException {
		// detectTimeout is not used by the default. An exception from start passes straight to the
		// caller, and true is returned only after start has returned normally.
		start();
		return true;
	}

	default long getLastRegistrationFD() {
		return 0;
	}

	default Path exportCRPT(long start, long finish, Consumer<String> listener, Consumer<Double> progress) {
		return null;
	}

	/**
	 * Takes a boxed Long, where FiscalPrinter.getFnDocumentByFd takes a long. The default gives
	 * null, not an empty FnDocument.
	 */
	default FnDocument getFnDocumentByFd(Long fdNumber) {
		return null;
	}

	default void stop() throws FiscalPrinterException {
	}

	long getLastDocNum() throws FiscalPrinterException;

	void print(List<FontLine> stringList, FiscalDocument document) throws FiscalPrinterException;

	default boolean isTax20Activate() {
		return false;
	}

	default void printCorrection(Correction correction) throws FiscalPrinterException {
		// An unsupported command throws a checked FiscalPrinterException carrying the localized
		// ERROR_DEVICE_UNSUPPORT text, so it reaches callers on the same path as a device error.
		// printCorrection, startDevice, authorize, clearFNArchive, setCheckDesign and the other
		// throwing defaults all use this text.
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	/**
	 * Gives null, not an empty FiscalRegistrationData, so a caller has to check for null before
	 * calling isEmpty on the result; fnRegistration below behaves the same.
	 */
	default FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus) throws FiscalPrinterException {
		return null;
	}

	default FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException {
		return null;
	}

	default long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
		return 0;
	}

	default boolean isLicenseOptionActivated(LicenseOptionInfo optionInfo) {
		return false;
	}

	default boolean allowPrintGraphics() {
		return false;
	}

	default boolean allowRequestFnDocument() {
		return false;
	}

	default BufferedImage putLogo(Path imagePath) {
		return null;
	}

	default void removeLogo() {
	}

	default boolean allowLogo() {
		return false;
	}

	default int getLogoWidth() {
		return 0;
	}

	default void setPort(String port) {
	}

	default LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException {
		return null;
	}

	default boolean isShowTotals() {
		return false;
	}

	default void startDevice(StartPrinterDevice startPrinterDevice) throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	/**
	 * The default finds nothing. A driver must override this or getAvailableDevices, or device
	 * discovery always comes back empty.
	 */
	default StartPrinterDevice getAvailableDevice(List<String> availablePorts, boolean disablePing, int baudRate) {
		return null;
	}

	/**
	 * The device found on the given serial ports at the printer's own speed (57600 baud), as the
	 * factory test probes them: empty when no port answers.
	 */
	default List<StartPrinterDevice> getAvailableDevices(List<String> availablePorts) {
		// Probes with disablePing set to false and the speed fixed at 57600. A null answer becomes
		// an empty list, so the result holds at most one device.
		StartPrinterDevice device = getAvailableDevice(availablePorts, false, 57600);
		return device == null ? Collections.emptyList() : Collections.singletonList(device);
	}

	/**
	 * @param resetIfError restart the device when the start fails
	 */
	default void startDevice(StartPrinterDevice startPrinterDevice, boolean resetIfError) throws FiscalPrinterException {
		// The default ignores resetIfError and calls the one-argument startDevice. Unless that one
		// is overridden, this throws the unsupported-device exception.
		startDevice(startPrinterDevice);
	}

	/**
	 * Authorizes the printer with its factory number at the factory.
	 */
	default void authorize(LocalDateTime dateTime, String factoryNumber, VikiFiscalModel model) throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default String getArchiveDocument(long documentNumber) throws FiscalPrinterException {
		return null;
	}

	/**
	 * Prints the factory test receipt (a service document of sample text).
	 */
	default void printTestReceipt(SimpleServiceDocument doc) throws FiscalPrinterException {
		// A driver that overrides printServiceDocument gets the test receipt printed the same way,
		// with no further code.
		printServiceDocument(doc);
	}

	default void prepareForFirmwareUpdate() throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default void printLastZReport() throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default void printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default void printFNDocument(long docNumber) throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default int getLogoHeight() {
		return 0;
	}

	default String validateMarkCode(String markCode, int tag_2003, long quantity, int partialContent, ValidateInOISMMode validateInOISMMode, int measureTag) {
		return null;
	}

	default int acceptMarkCode() {
		return 0;
	}

	default void clearMarkCodes() {
	}

	default void setOismHost(String hostAddress) {
	}

	default String getOismHost() {
		return null;
	}

	default void setOismPort(int port) {
	}

	default Integer getOismPort() {
		return null;
	}

	default void setOkpHost(String hostAddress) {
	}

	default String getOkpHost() {
		return null;
	}

	default void setOkpPort(int port) {
	}

	default Integer getOkpPort() {
		return null;
	}

	default Integer getBatteryVoltage() {
		return null;
	}

	default Integer getMinimumBatteryVoltage() {
		return null;
	}

	default boolean isPrintKMResult() {
		return false;
	}

	default void setPrintKMResult(boolean value) {
	}

	default NotificationsStatus getNotificationsStatus() {
		return null;
	}

	default void setUseNarrowPaper(boolean useNarrowPaper) {
	}

	default boolean isUseNarrowPaper() {
		return false;
	}

	default boolean isExtraCompactDesignWithNarrowPaperSupported() {
		return false;
	}

	default void switchToFirmwareState() {
	}

	default boolean isESMCompatible() {
		return false;
	}

	default void checkComProxy() {
	}

	default void clearFNArchive() throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	/**
	 * Takes a map of the type exportCRPT2 returns. The default does nothing, so no notification is
	 * marked as read.
	 */
	default void confirmNotificationsRead(Map<Long, byte[]> exportCrpt2Data, Consumer<String> listener) {
	}

	/**
	 * Null by default. FiscalPrinter.saveCrpt2ToFile expects this map, so a caller has to handle
	 * the null before saving.
	 */
	default Map<Long, byte[]> exportCRPT2(Consumer<String> listener, Consumer<Double> progress) {
		return null;
	}

	default void forceStop() {
	}

	/**
	 * A driver with neither method overridden reports STANDARD, yet setCheckDesign rejects every
	 * call, even one that passes STANDARD.
	 */
	default CheckDesign getCheckDesign() throws FiscalPrinterException {
		return CheckDesign.STANDARD;
	}

	default void setCheckDesign(CheckDesign checkDesign) throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default LocalDate getFirstUnsentDocumentDate() throws FiscalPrinterException {
		return null;
	}

	default String getFnsUrl() {
		return null;
	}

	default List<String> getNetworkSettings() {
		return null;
	}

	default void setNetworkSettings(List<String> networkSettings) throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default OISMStatus getOISMStatus() throws FiscalPrinterException {
		// Returns a new OISMStatus on each call rather than null, unlike most queries here.
		return new OISMStatus();
	}

	default Font getSlipFont() {
		// Font.DEFAULT is also a valid argument to getMaxCharRow(Font).
		return Font.DEFAULT;
	}

	default WiFiStatus getWiFiStatus() {
		return null;
	}

	default boolean setWiFiSettings(String network, String password) {
		return false;
	}

	default boolean hasEthernet() {
		return false;
	}

	default boolean isFnAlmostFull() {
		return false;
	}

	default boolean isShiftOver() throws FiscalPrinterException {
		return false;
	}

	default boolean lastDocumentHasOfdConfirmation() {
		return false;
	}

	default void printTestRequisites() throws FiscalPrinterException {
		throw new FiscalPrinterException(ResBundleFiscalPrinter.getString("ERROR_DEVICE_UNSUPPORT"));
	}

	default void resetOFDDestination() {
	}

	default void setDateOnOpenShift(LocalDateTime date) throws FiscalPrinterException {
	}

	default void setViewCash(boolean value) {
	}

	default void technologicalReset() throws FiscalPrinterException {
	}

	default void updateFirmware(FirmwareUpdateType firmwareType, String url, String md5) {
		// Throws the unchecked UnsupportedOperationException rather than a FiscalPrinterException,
		// so a caller that catches only FiscalPrinterException does not catch it.
		throw new UnsupportedOperationException();
	}

	/**
	 * Like the Path overload, this returns null by default, so no image comes back.
	 */
	default BufferedImage putLogo(byte[] image) {
		return null;
	}
}
