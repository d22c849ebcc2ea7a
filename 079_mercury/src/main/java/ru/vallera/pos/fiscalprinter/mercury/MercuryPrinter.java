/*
 * Adapts a Mercury fiscal printer, reached through a MercuryConnector on a serial port, to the
 * FiscalPrinterPlugin contract. startIfConfigured finds the port (on Windows only) and calls
 * start, which opens the connector and builds the MercuryInfo that many other methods read without
 * a null check. State queries ask the connector for a status response and derive shift numbers,
 * document numbers, cash totals and printer state from it. printDocument routes each document by
 * type to a template printer. Each template printer walks named sections, turning fiscal sections
 * into device commands and the rest into text, and ends with cancelPrint. Registration and FN
 * closing wrap connector responses and refresh the device info afterwards.
 */
package ru.vallera.pos.fiscalprinter.mercury;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.FiscalRegistrationData;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LastDocumentData;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.PluginUtils;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.LiteShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextPosition;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.LastDoc;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.ShiftInfo;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.GetStatusResponse;
import ru.vallera.pos.fiscalprinter.mercury.commands.sessions.RegistrationResponse;
import ru.vallera.pos.fiscalprinter.mercury.connector.MercuryConnector;
import ru.vallera.pos.fiscalprinter.mercury.connector.MercuryDetector;
import ru.vallera.pos.fiscalprinter.mercury.connector.ServiceState;
import ru.vallera.pos.fiscalprinter.mercury.exceptions.MercuryPrinterException;
import ru.vallera.pos.serial.SerialPortBridge;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.mission_control.Constants;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.Timer;

/**
 * Keeps the port, a caller-set cash number, and the connector and info objects that start creates;
 * all device work goes through the connector.
 */
public class MercuryPrinter implements FiscalPrinterPlugin {

	private static final Logger LOG = LoggerFactory.getLogger(MercuryPrinter.class);

	/**
	 * Read only by start to build the connector, so setPort (or startIfConfigured) must run before
	 * start.
	 */
	protected String port;
	/**
	 * Stays null until start opens the connector successfully; getLicenseState and keyActivation
	 * check for that, while other readers dereference it directly.
	 */
	private MercuryInfo info;
	private MercuryConnector connector;

	/**
	 * Only stored and returned here; nothing in this class sends it to the device.
	 */
	private long cashNumber;

	/**
	 * Never returns normally: a FiscalPrinterException is rethrown unchanged, any other exception
	 * is wrapped, and a null exception becomes a generic error of type FISCAL_ERROR; the method
	 * name only labels the log entry.
	 */
	private void logExceptionAndThrowIt(String methodName, Exception e) throws FiscalPrinterException {
		LOG.error(methodName + " failure", e);
		throw e == null ? new FiscalPrinterException("Ошибка", CashErrorType.FISCAL_ERROR)
				: (e instanceof FiscalPrinterException
						? (FiscalPrinterException) e
						: new FiscalPrinterException(e));
	}

	@Override
	public boolean startIfConfigured(long detectTimeout) throws FiscalPrinterException {
		// Returns false before any device access on systems other than Windows, so the caller can
		// try another plugin.
		if (!SystemUtils.IS_OS_WINDOWS) {
			return false;
		}

		ServiceState serviceState = MercuryDetector.getServiceState();

		// An ABSENT service state ends detection with false, and no port is probed.
		if (serviceState == ServiceState.ABSENT) {
			return false;
		}

		// Detection starts from the port configured for the "mercury" fiscal printer provider and
		// is bounded by detectTimeout; a null result means no printer answered.
		String port = MercuryDetector.detectPort(
				StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, "mercury"),
				detectTimeout);

		if (port == null) {
			return false;
		}
		// The port is stored first because start builds the connector from the field; it is then
		// marked as used by the fiscal printer before the device is opened.
		setPort(port);
		SerialPortBridge.markPortAsUsed(port, Constants.FISCAL_PRINTER, "mercury");

		start();
		return true;
	}

	@Override
	public void start() throws FiscalPrinterException {
		LOG.trace("entering start()");

		// A new connector is created on every start, replacing any earlier one without closing it
		// here.
		connector = new MercuryConnector(port);

		try {
			connector.open();
			info = new MercuryInfo(connector);
		} catch (Exception e) {
			// Always throws, so when opening fails the code below is never reached and info keeps
			// its previous value.
			logExceptionAndThrowIt("start()", e);
		}

		// Outside develop mode, ComProxyService::disable is handed to the bundle manager as the
		// action to run once that bean is available.
		if (!DebugUtils.isDevelopMode()) {
			VikiBundleManager.getBeanWhenAvailable(ComProxyService.class,
					ComProxyService::disable);
		}
	}

	@Override
	public FiscalPrinterInfo getInfo() {
		return info;
	}

	@Override
	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public LicenseState getLicenseState(int licenseCode) {
		// With no device info yet, a new LicenseState built from the requested code is returned
		// instead of querying the printer.
		return info != null ? info.getLicenseState(licenseCode) : new LicenseState(licenseCode);
	}

	@Override
	public void keyActivation(String key) throws FiscalPrinterException {
		if(info == null){
			throw new FiscalPrinterException("Нет связи с принтером");
		}
		info.keyActivation(key);
	}

	@Override
	public long getUnsentOfdDocumentsCount() throws FiscalPrinterException {
		// The FN count of unsigned documents is reported as the unsent OFD count; closeFN polls
		// this value while it waits.
		return connector.getStatus(true).getFnInfo().getUnsignedDocs().getQty();
	}

	@Override
	public void setShopOrganization(String shopOrganization) throws FiscalPrinterException {

	}

	@Override
	public void setShopAddress(String shopAddress) throws FiscalPrinterException {

	}

	@Override
	public void setCashNumber(long cashNumber) throws FiscalPrinterException {
		this.cashNumber = cashNumber;
	}

	@Override
	public long getCashNumber() throws FiscalPrinterException {
		return cashNumber;
	}

	@Override
	public int getMaxCharRow() {
		return info.getMaxCharRow();
	}

	@Override
	public long getCountCashIn() throws FiscalPrinterException {
		return 0;
	}

	@Override
	public long getCountCashOut() throws FiscalPrinterException {
		return 0;
	}

	@Override
	public long getCountAnnul() throws FiscalPrinterException {
		return 0;
	}

	@Override
	public long getSPND() throws FiscalPrinterException {
		return 0;
	}

	public long getCashAmount() throws FiscalPrinterException {
		// Closing cash for the shift comes straight from the shift info in a fresh status
		// response.
		return connector.getStatus(true).getShiftInfo().getCash();
	}

	@Override
	public void postProcessNegativeScript() throws FiscalPrinterException {

	}

	@Override
	public void setDate(LocalDateTime date) throws FiscalPrinterException {

	}

	@Override
	public LocalDateTime getDate() throws FiscalPrinterException {
		return connector.getStatus().getDateTime();
	}

	@Override
	public boolean isShiftOpen() throws FiscalPrinterException {
		return connector.getStatus().getShiftInfo().isOpen();
	}

	@Override
	public long getShiftNumber() throws FiscalPrinterException {
		ShiftInfo shiftInfo = connector.getStatus(true).getShiftInfo();
		// While a shift is open its own number is returned, and once it is closed the next number
		// is returned: stored number 12 gives 12 when open and 13 when closed.
		return shiftInfo.getNum() + (shiftInfo.isOpen() ? 0 : 1);
	}

	@Override
	public long getLastDocNum() throws FiscalPrinterException {
		LastDoc lastDoc = connector.getStatus(true).getFnInfo().getLastDoc();
		// A status with no last document gives 0.
		return lastDoc != null ? lastDoc.getNum() : 0;
	}

	@Override
	public long getLastDocNumAfterCheckFiscalization() throws FiscalPrinterException {
		// The FN keeps one document counter, so both this and the next method give the same number
		// as getLastDocNum.
		return getLastDocNum();
	}

	@Override
	public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
		return getLastDocNum();
	}

	@Override
	public LastDocumentData getLastDocumentData() {
		return new LastDocumentData()
				.setFiscalDocumentNumber(getLastFiscalDocumentNumber())
				.setFiscalDocumentSign(StringUtils.left(StringUtils.leftPad("", 10, '0'), 16));
	}

	@Override
	public ShiftCounters getShiftCounters() throws FiscalPrinterException {
		// Only the shift number and the closing cash are filled; every other counter keeps the
		// value ShiftCounters is constructed with.
		ShiftCounters counters = new ShiftCounters();
		counters.setShiftNum(getShiftNumber());
		counters.setSumCashEnd(getCashAmount());
		return counters;
	}

	@Override
	public LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException {
		ShiftCounters shiftCounters = getShiftCounters();

		LiteShiftCounters result = new LiteShiftCounters();
		result.setSumCashEnd(shiftCounters.getSumCashEnd());
		// Together with getShiftCounters this makes four separate status requests, so the values
		// can come from slightly different moments.
		result.setUnsentOfdDocumentsCount(this.getUnsentOfdDocumentsCount());
		result.setShiftOpen(isShiftOpen());
		return result;
	}

	@Override
	public ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException {
		// The requested shift number is ignored, and counters for the current state are returned.
		return getShiftCounters();
	}

	@Override
	public LocalDateTime getLastFiscalOperationDate() {
		return connector.getStatus().getFnInfo().getLastDoc().getDateTime();
	}

	@Override
	public void openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException {
		connector.openShift(cashier, printDocument);
	}

	@Override
	public void printCorrection(Correction correction) throws FiscalPrinterException {
		connector.printCorrectionReceipt(correction);
	}

	@Override
	public void printCheck(Check check) throws FiscalPrinterException {

	}

	@Override
	public void printMoneyDocument(Money money, Long lastKpk) throws FiscalPrinterException {
		// Only CASH_IN and CASH_OUT reach the device; any other operation type prints nothing.
		if (InventoryOperationType.CASH_IN.equals(money.getOperationType())) {
			connector.cashIn(money);
		} else if (InventoryOperationType.CASH_OUT.equals(money.getOperationType())) {
			connector.cashOut(money);
		}
	}

	@Override
	public void printServiceDocument(SimpleServiceDocument serviceDocument) throws FiscalPrinterException {
		// The cast through Object lets the instanceof test compile whatever the declared type of
		// getDocument is; EGAIS documents go to a dedicated slip command, and any other document
		// is printed as plain rows.
		if ((Object) serviceDocument.getDocument() instanceof EgaisDocument) {
			EgaisDocument egaisDocument = (EgaisDocument) (Object) serviceDocument.getDocument();
			connector.printEgaisSlip(egaisDocument);
		} else {
			connector.printStrings(serviceDocument.getRows(), this::getMaxCharRow);
			connector.cancelPrint();
		}
	}

	@Override
	public void printXReport(Report report) throws FiscalPrinterException {
		connector.printXReport();
	}

	@Override
	public void printZReport(Report report, boolean printDocument) throws FiscalPrinterException {
		// A Z report is carried out by closing the shift under the report's cashier; no other
		// field of the report is used here.
		connector.closeShift(report.getCashier(), printDocument);
	}

	@Override
	public void openMoneyDrawer() throws FiscalPrinterException {
		connector.openMoneyDrawer();
	}

	@Override
	public boolean isMoneyDrawerOpen() throws FiscalPrinterException {
		return false;
	}

	@Override
	public long getShiftNumber(boolean isShiftOpened) throws FiscalPrinterException {
		// Adjusts the device shift number to the state the caller assumes: stored number 7 with
		// the shift open, asked for the closed state, gives 6.
		GetStatusResponse status = connector.getStatus();
		long result = status.getShiftInfo().getNum();
		// Only one decrement is applied, whichever way the open state differs from isShiftOpened.
		if (status.getShiftInfo().isOpen() != isShiftOpened) {
			result--;
		}
		return result;
	}

	@Override
	public StatusFP getStatus() throws FiscalPrinterException {
		GetStatusResponse status = connector.getStatus();
		StatusFP result = new StatusFP();
		// Shift expiry is checked before paper, and if neither condition holds the StatusFP is
		// returned as constructed.
		if(status.getShiftInfo().isIs24Expired()) {
			result.setStatus(StatusFP.Status.SHIFT_IS_OVER);
		}
		if (!status.getPaperPresence()) {
			result.setStatus(StatusFP.Status.END_PAPER);
		}
		return result;
	}

	@Override
	public int getMaxCharRow(Font font) {
		return info.getMaxCharRow(font);
	}

	@Override
	public void print(List<FontLine> stringList, FiscalDocument document) throws FiscalPrinterException {
		// Lines are reduced to text before sending, and getMaxCharRow is passed as a supplier so
		// the connector can ask for the row width.
		connector.printStrings(stringList.stream().map(FontLine::convertToText).collect(Collectors.toList()),
				this::getMaxCharRow);
	}

	@Override
	public void printDocument(List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		// Annulment is tested first, so an annulled copy takes the annul path. Tare-open, copy,
		// second-copy, deferred and FullCheckCopy checks are printed without fiscal commands, and
		// only the rest are fiscalized.
		if (document instanceof Check) {
			Check check = (Check) document;
			if (check.isAnnul()) {
				printAnnulCheckByTemplate(sectionList, check);
			} else if (check.isTareOpen() || check.isCopy() || check.isSecondCopy()
					|| check.isDefer() || (Object) check instanceof FullCheckCopy) {
				printCopyCheckByTemplate(sectionList, check);
			} else {
				printCheckByTemplate(sectionList, check);
			}
		} else if (document instanceof Report) {
			printReportByTemplate(sectionList, (Report) document);
		} else if (document instanceof Money) {
			printMoneyByTemplate(sectionList, (Money) document);
		} else if ((Object) document instanceof DiscountsReport) {
			printServiceByTemplate(sectionList, document);
		} else {
			printServiceByTemplate(sectionList, document);
		}
	}

	private void printServiceByTemplate(List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		LOG.debug("entering printServiceByTemplate(List, FiscalDocument). The arguments are: document [{}]", document);
		printDocumentSections(sectionList, document);
		LOG.debug("leaving printServiceByTemplate(List, FiscalDocument)");
	}

	/**
	 * Shared by service documents and check copies: sections named fiscal, footer, cut and logo
	 * are skipped, and every other section is sent as text in list order.
	 */
	private void printDocumentSections(List<DocumentSection> sectionList, FiscalDocument document) {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				switch (sectionName) {
					case "fiscal":
					case "footer":
					case "cut":
					case "logo":
						break;
					default:
						print(section.getContent(), document);
				}
			}
			// The barcode is printed after cancelPrint has ended the text run.
			connector.cancelPrint();
			if (document instanceof Check) {
				Check check = (Check) document;
				// Because && binds tighter than ||, deferred checks always get a barcode, and
				// other checks get one only when the printer works without an FN and the check is
				// not tare-open.
				if (check.isDefer() || !info.useFN() && !check.isTareOpen()) {
					printDocumentNumberBarcode(check);
				}
			}
		} catch (MercuryPrinterException e) {
			// Only MercuryPrinterException is caught and rethrown through the helper; other
			// exceptions pass up unchanged.
			logExceptionAndThrowIt("printReportByTemplate(List, Report)", e);
		}
	}

	/**
	 * Prints the document number as a QR code with a readable label and no text under it; a
	 * failure is only logged, so the surrounding print still counts as finished.
	 */
	private void printDocumentNumberBarcode(Check check) {
		DocumentNumber number = PluginUtils.getDocumentNumberBarcode(check);
		BarCode documentBarcode = new BarCode(number.getBarcode());
		try {
			documentBarcode.setTextPosition(TextPosition.NONE_TEXT);
			documentBarcode.setType(BarCodeType.QR);
			documentBarcode.setHeight(40L);
			documentBarcode.setBarcodeLabel(number.getReadableBarcodeLabel());
			connector.printBarcode(documentBarcode);
		} catch (MercuryPrinterException e) {
			LOG.warn("Can't print barcode \"{}\". Exception is \"{}\"", documentBarcode.getValue(), e.getMessage());
		}
	}

	private void printMoneyByTemplate(List<DocumentSection> sectionList, Money money) throws FiscalPrinterException {
		LOG.debug("entering printMoneyByTemplate(List, Money). The arguments are: money [{}]", money);

		for (DocumentSection section : sectionList) {
			String sectionName = section.getName();
			switch (sectionName) {
				case "fiscal":
					// Here any type other than CASH_IN is sent as a cash-out, unlike
					// printMoneyDocument, which ignores other types.
					if (InventoryOperationType.CASH_IN.equals(money.getOperationType())) {
						connector.cashIn(money);
					} else {
						connector.cashOut(money);
					}
					break;
				case "footer":
				case "cut":
				case "logo":
				case "qrcode":
					break;
				default:
					// Text sections before the fiscal section print ahead of the cash operation,
					// and sections after it print once the operation is done.
					print(section.getContent(), money);
			}
		}

		connector.cancelPrint();

		LOG.debug("leaving printMoneyByTemplate(List, Money)");
	}

	private void printReportByTemplate(List<DocumentSection> sectionList, Report report) {
		LOG.info("entering printReportByTemplate(List, Report). The arguments are: report [{}]", report);

		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				switch (sectionName) {
					case "fiscal":
						// The shift is closed without a separate printed report, since the
						// template's own text sections form the report; Z-report copies and X
						// reports only print text.
						if (report.isZReport() && !report.isCopy()) {
							connector.closeShift(report.getCashier(), false);
						}
						break;
					case "footer":
					case "cut":
					case "logo":
					case "qrcode":
						break;
					default:
						print(section.getContent(), report);
				}
			}
			connector.cancelPrint();
		} catch (MercuryPrinterException e) {
			logExceptionAndThrowIt("printReportByTemplate(List, Report)", e);
		}

		LOG.info("leaving printReportByTemplate(List, Report)");
	}

	private void printCheckByTemplate(List<DocumentSection> sectionList, Check check) {
		LOG.debug("entering printCheckByTemplate(List, Check). The arguments are: check [{}]", check);
		try {
			// Runs before any section, so a check that may not be registered fails before anything
			// reaches the printer.
			check.checkRegistrationAvailable(getInfo());

			List<FontLine> bankSlip = new ArrayList<>();

			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				switch (sectionName) {
					case "header":
						// Opening the check on the header section means the template must list
						// header before positions, payment and fiscal.
						connector.openCheck(check);
						break;
					case "position":
					case "positionSectionWithGoodSets":
						// With an FN, positions are registered with the device; without one they
						// are printed as text, and the total is fiscalized later at the payment
						// section.
						if (info.useFN()) {
							connector.addPositions(check, info);
						} else {
							this.print(section.getContent(), check);
						}
						break;
					case "payment":
						if (!info.useFN()) {
							connector.fiscalizeSum(check.getCheckSumEnd());
						}
						break;
					case "fiscal":
						// A collected bank slip is printed right after the document is closed,
						// unless the check is external.
						connector.closeDocument(check);

						// Slip sections that come after the fiscal section are collected but never
						// printed, because printing happens only here.
						if (!bankSlip.isEmpty() && !check.isExternal()) {
							print(bankSlip, check);
						}
						break;
					case "slip":
						if (section.getContent().size() > 0) {
							// A non-empty slip gets a dashed separator as wide as a normal-font
							// row: a width of 42 gives 42 dashes. The separator is inserted into
							// the section's own content list.
							section.getContent().add(0, new FontLine(StringUtils.repeat("-", getMaxCharRow(Font.NORMAL))));
							bankSlip.addAll(section.getContent());
						}
				}
			}
			connector.cancelPrint();
		} catch (MercuryPrinterException e) {
			// FiscalPrinterException subtypes other than MercuryPrinterException are rethrown as
			// they are, and any other exception is wrapped in a RuntimeException.
			logExceptionAndThrowIt("printReportByTemplate(List, Report)", e);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		LOG.debug("leaving printCheckByTemplate(List, Check)");
	}

	private void printCopyCheckByTemplate(List<DocumentSection> sectionList, Check check) {
		LOG.debug("entering printCopyCheckByTemplate(List, Check). The arguments are: check [{}]", check);
		printDocumentSections(sectionList, check);
		LOG.debug("leaving printCopyCheckByTemplate(List, Check)");
	}

	private void printAnnulCheckByTemplate(List<DocumentSection> sectionList, Check check) {
		LOG.debug("entering printAnnulCheckByTemplate(List, Check). The arguments are: check [{}]", check);

		// An annulled check sends no fiscal commands: header, position, payment and fiscal
		// sections are skipped, and only the remaining sections print as text.
		for (DocumentSection section : sectionList) {
			String sectionName = section.getName();
			switch (sectionName) {
				case "header":
				case "position":
				case "payment":
				case "fiscal":
					break;
				default:
					print(section.getContent(), check);
			}
		}

		connector.cancelPrint();

		LOG.debug("leaving printAnnulCheckByTemplate(List, Check)");
	}

	@Override
	public boolean isShowTotals() {
		return false;
	}

	@Override
	public boolean isTax20Activate() {
		return true;
	}

	@Override
	public FiscalRegistrationData fnRegistration(RegistrationData data) throws FiscalPrinterException {
		// If registration itself throws, nothing below runs; once a response arrives, info is
		// refreshed even if building the result fails.
		RegistrationResponse result = connector.fnRegistration(data);

		try {
			return new FiscalRegistrationData()
					.setFiscalDocumentNumber(result.getFiscalDocNum())
					.setFiscalDocumentSign(String.valueOf(result.getFiscalSign()))
					.setRegistrationDateTime(Now.localDateTime());
		} finally {
			info.updateInfo();
		}
	}

	@Override
	public FiscalRegistrationData closeFN(Cashier cashier, boolean silentMode, Consumer<String> showStatus) throws FiscalPrinterException {
		// The result is built from the closing response at once, so the same data is returned
		// whether or not the OFD wait below is done.
		RegistrationResponse response = connector.closeFN(cashier);

		FiscalRegistrationData result = new FiscalRegistrationData()
				.setFiscalDocumentNumber(response.getFiscalDocNum())
				.setFiscalDocumentSign(String.valueOf(response.getFiscalSign()))
				.setRegistrationDateTime(Now.localDateTime());

		try {
			// In silent mode there is no wait; showStatus is still called at the end, so it must
			// not be null in either mode.
			if (!silentMode) {
				showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД");

				AtomicInteger tryCounter = new AtomicInteger(0);
				Timer timer = Timer.of(Duration.ofMinutes(5));
				// Poll every second until the FN closing document has been sent to the OFD
				ThreadUtils.doWhile(() -> {
									try {
										// The wait goes on while unsent documents remain. A failed
										// status read is counted, and the last document's OFD
										// confirmation is checked instead, with the wait going on
										// if that check fails too.
										return getUnsentOfdDocumentsCount() > 0;
									} catch (FiscalPrinterException e) {
										try {
											LOG.warn("Error on waiting for send close fn document. Try count {}", tryCounter.incrementAndGet(), e);
											return !lastDocumentHasOfdConfirmation();
										} catch (FiscalPrinterException e1) {
											LOG.warn("Error on getting confirmation for close fn document", e1);
											return true;
										}
									}
								},
								Duration.ofSeconds(1),
								() -> {
									LOG.info("Ждем пока отправится отчет о закрытии ФН в ОФД");

									// The five-minute limit is checked on every iteration, and
									// expiry ends the wait with a non-critical error.
									if (timer.isExpired()) {
										throw new FiscalPrinterException("Документ\u00a0о\u00a0закрытии\u00a0ФН\nне\u00a0отправился\u00a0в\u00a0ОФД\u00a0за\u00a05\u00a0минут", CashErrorType.NOT_CRITICAL_ERROR);
									}

									// The fifth failed status read makes the counter 5, which
									// exceeds 4 and ends the wait.
									if (tryCounter.get() > 4) {
										throw new FiscalPrinterException("Документ\u00a0о\u00a0закрытии\u00a0ФН\nне\u00a0отправился\u00a0в\u00a0ОФД", CashErrorType.NOT_CRITICAL_ERROR);
									}

									// The remaining time is shown as hours, minutes and seconds: 4
									// minutes 30 seconds left gives "00:04:30".
									showStatus.accept("Ожидание отправки\nотчета о закрытии ФН в ОФД\n" +
											DurationFormatUtils.formatDuration(timer.getRemain().toMillis(), "HH:mm:ss"));
								});
			}
		} finally {
			// Info is refreshed whether the wait ends normally or by an exception.
			info.updateInfo();
		}

		// The completion message is shown only when no exception ended the wait.
		showStatus.accept("Закрытие архива ФН выполнено");

		return result;
	}
}
