package ru.vallera.pos.fiscalprinter.pirit;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.LastDocumentData;
import ru.vallera.pos.fiscalprinter.PluginUtils;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BaseFiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextPosition;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterConfigException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterOpenPortException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritFactory;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.AbstractStartPirit;
import ru.vallera.pos.start.NeedSetTimeException;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.time.Now;

public class StartPirit implements FiscalPrinterPlugin {

	private static final Logger log = LoggerFactory.getLogger(StartPirit.class);

	private static final Pattern FPD_PATTERN = Pattern.compile("(ФД\\s|ФД\\s№\\s)(\\d*)\\s*(ФП\\s|ФПД\\s)(\\w*)");
	public static final LocalDate NO_BATTERY_DATE = LocalDate.of(2000, Month.JANUARY, 1);
	private final static Double PRICE_FACTOR = 100.0d;
	private static final PiritFactory piritFactory = new PiritFactory();
	private AbstractStartPirit pirit;
	private PiritInfo piritInfo;
	@Nullable
	private IPiritConnector pcUnsafe;
	private PiritAgent pa;
	private PiritConfig piritConfig;

	private void connectToPirit(String portName, boolean disablePing, int baudRate) throws FiscalPrinterException {
		if (portName == null) {
			log.warn("Port not defined");
			throw new FiscalPrinterConfigException(ResBundleFiscalPrinterPirit.getString("ERROR_CONFIG"), CashErrorType.FATAL_ERROR);
		}
		// Any previous connector is closed before it is replaced.
		if (pcUnsafe != null) {
			pcUnsafe.close();
		}
		try {
			this.pcUnsafe = piritFactory.getConnector(portName, disablePing, baudRate);
			log.debug("Create device: {}", this.pcUnsafe.getClass().getCanonicalName());
			pcUnsafe.open();
		} catch (Exception e) {
			log.warn("Error on connect to fiscal printer {}", e.getMessage());
			throw new FiscalPrinterOpenPortException(ResBundleFiscalPrinterPirit.getString("ERROR_OPEN_PORT", e.getMessage()), CashErrorType.FATAL_ERROR);
		}
	}

	private void closeOrAnnulDocumentIfRequired(IPiritConnector pc, boolean resetIfError) throws FiscalPrinterException {
		try {
			// A failed close is handled before an open document. With resetIfError, a failure
			// leads to a technological reset instead of an exception.
			if (getCurrentPiritInfo().isErrorCloseDoc()) {
				try {
					closeDocument(pc, true);
				} catch (Exception e) {
					if (!resetIfError) {
						throw e;
					}
					pa.technologicalReset(Now.localDateTime());
				}
			} else if (getCurrentPiritInfo().isOpenDoc()) {
				try {
					annulCheck(pc);
				} catch (Exception e) {
					if (!resetIfError) {
						throw e;
					}
					pa.technologicalReset(Now.localDateTime());
				}
			}
		} catch (FiscalPrinterException e) {
			// Printer exceptions pass through unchanged, and anything else is wrapped.
			throw e;
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}

	private void startWorkIfRequired(IPiritConnector pc) throws FiscalPrinterException {
		if (getCurrentPiritInfo().isNeedStartWork()) {
			LocalDateTime date = getDate(pc);
			// This date means the clock was reset, so work is not started with it and the caller
			// must set the time first.
			if (NO_BATTERY_DATE.equals(date.toLocalDate())) {
				throw new NeedSetTimeException();
			}
			pa.startWork(date);
		}
	}

	/**
	 * Установка времени ФР при открытой смене
	 *
	 * @param dateToBeSet -- время, которое нужно установить в ФР
	 * @throws FiscalPrinterException
	 */
	public void setDateOnOpenShift(LocalDateTime dateToBeSet) throws FiscalPrinterException {

		IPiritConnector pc = getPiritConnectorSafe();
		log.info("Setting date {} on open shift", dateToBeSet);
		LocalDateTime fpDate = getDate(pc);
		// Positive when the printer clock is ahead of the target. For example, a printer at 12:20
		// and a target of 12:00 give 20 minutes.
		long fpDateTimeDiff = ChronoUnit.MINUTES.between(dateToBeSet, fpDate);
		List<LocalDateTime> datesToSet = new ArrayList<>();

		// Время ФР сдвигается пошагово по 7 минут, пока не дойдёт до времени кассы
		for (long i = 1; i <= fpDateTimeDiff / 7; i++) {
			LocalDateTime dateTo = fpDate.minusMinutes(7 * i);
			// A step equal to the target is dropped because the target is always added last. With
			// a 14-minute lead, 12:14 gives the steps 12:07 and 12:00, and only 12:07 is kept.
			if (dateTo.isAfter(dateToBeSet)) {
				datesToSet.add(dateTo);
			}
		}
		// If the printer clock is behind or less than 7 minutes ahead, the loop adds nothing and
		// only the target is set.
		datesToSet.add(dateToBeSet);
		for (LocalDateTime datedTime : datesToSet) {
			pa.startWork(datedTime);
			fpDate = getDate(pc);
			// The clock is read back after every step, and any minute mismatch aborts the
			// remaining steps.
			if (ChronoUnit.MINUTES.between(datedTime, fpDate) != 0) {
				throw new FiscalPrinterException("Unable to set time on open shift");
			}
		}
	}

	public ShiftCounters getShiftCounters(long shiftNumber) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		if (pirit.hasEklz()) {
			try {
				if (!isFNEnabled()) {
					return getShiftCounters(pc);
				}
				ShiftCounters result = new ShiftCounters();
				// The first request, with code 11 and the shift number, selects the shift.
				// Requests with code 20 then return its lines one at a time.
				OutDataPacket dp = new OutDataPacket(11).putLongValue(shiftNumber);
				pc.sendRequest(Command.GET_FN_INFO, dp);
				// The loop ends when a reply has no string or an empty one.
				while (true) {
					dp.clear().putIntValue(20);
					InDataPacket indp = pc.sendRequest(Command.GET_FN_INFO, dp);
					String str = null;
					try {
						str = indp.getStringValue(1);
					} catch (Exception e) {  // нет данных -- конец списка
					}
					if (str == null || str.length() == 0) {
						break;
					}

					// The amount after the last '*' is scaled to kopecks and rounded, so "123.45"
					// gives 12345. Without a '*', the whole line is parsed, and a parse failure is
					// wrapped below.
					long sumSale = (long) Math.round(Double.parseDouble(str.substring(str.lastIndexOf('*') + 1)) * PRICE_FACTOR.doubleValue());

					// "ВОЗВР. ПРОДАЖИ" does not contain "ПРОДАЖА", so the two branches never
					// overlap. A later line with the same label overwrites the earlier value.
					if (str.contains("ПРОДАЖА")) {
						result.setSumSale(sumSale);
					} else if (str.contains("ВОЗВР. ПРОДАЖИ")) {
						result.setSumReturn(sumSale);
					}
				}
				return result;
			} catch (FiscalPrinterException fpe) {
				throw fpe;
			} catch (Exception e) {
				throw new FiscalPrinterException(e);
			}
		} else {
			return getShiftCounters(pc);
		}
	}

	private void printDocumentNumberBarcode(IPiritConnector pc, Check check) throws FiscalPrinterException {
		if (check.isVoid()) {
			return;
		}
		DocumentNumber number = PluginUtils.getDocumentNumberBarcode(check);
		BarCode documentBarcode = new BarCode(number.getBarcode());
		documentBarcode.setTextPosition(TextPosition.NONE_TEXT);
		documentBarcode.setHeight(40l);
		documentBarcode.setBarcodeLabel(number.getReadableBarcodeLabel());
		putBarCode(pc, documentBarcode);
		FontLine barcodeLabel = new FontLine(StringUtils.center(documentBarcode.getBarcodeLabel(), getMaxCharRow(Font.SMALL)), Font.SMALL);
		// With an FN, the label prints only for an original first copy on firmware that supports
		// deferral. Otherwise it is skipped for second, deferred and copy checks.
		if (piritInfo.useFN()) {
			// подпись с номером документа
			printLine(pc, barcodeLabel, !check.isCopy() && check.isFirstCopy() && getInfo().getFirmware().isDeferSupported());
		} else {
			printLine(pc, barcodeLabel, !check.isSecondCopy() && !check.isDefer() && !check.isCopy());
		}
	}

	public void openShift(Cashier cashier, boolean printDocument) throws FiscalPrinterException {
		try {
			if(!printDocument) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}
			pirit.openShiftInFN(cashier);
		}
		finally {
			// The flag is reset in finally so a failed shift opening does not leave printing
			// suppressed.
			if(!printDocument) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
		}
	}

	public void printDocument(List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		printDocumentByTemplate(getPiritConnectorSafe(), sectionList, document);
	}

	/**
	 * Печать различных типов отчетов, согласно шаблонам.
	 *
	 * @param pc     команды протокола общения с ККМ
	 * @param report изменяемая модель-отчета.
	 * @throws FiscalPrinterException
	 */
	private void printReportByTemplate(IPiritConnector pc, Report report) throws FiscalPrinterException {
		try {
			if (report.isZReport()) {
				printZReport(pc, report, false);
			} else if (report.isXReport()) {
				printXReport(pc, report);
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private int getFontAttribute(Font font) {
		return ObjectUtils.defaultIfNull(font, Font.DEFAULT).getAttribute();
	}

	private String getTotalString() {
		return "ИТОГО";
	}

	private void fiscalizeSum(IPiritConnector pc, double sum) throws FiscalPrinterException {
		// The sum is registered as one item of quantity 1 priced at the sum.
		OutDataPacket dp = new OutDataPacket(getTotalString()).putNull().putDoubleValue(1).putDoubleValue(sum);
		pc.sendRequest(Command.ADD_ITEM, dp, isUsePacketMode());
		pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
		pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
	}

	private void closeDocument(IPiritConnector pc, boolean cutFlag) throws FiscalPrinterException {
		closeDocument(pc, cutFlag, null);
	}

	private void closeDocument(IPiritConnector pc, boolean cutFlag, @Nullable Check check) throws FiscalPrinterException {
		// An annulled check is annulled and never closed.
		if (check != null && check.isAnnul()) {
			annulCheck(pc);
			return;
		}
		// A deferred first copy is handed to the printer as deferred instead of being closed. A
		// void one is sent with a centred cancellation line.
		if (getInfo().getFirmware().isDeferSupported() && check != null && check.isDefer() && check.isFirstCopy()) {
			OutDataPacket dp = new OutDataPacket();
			if (check.isVoid()) {
				dp.putStringValue(StringUtils.center("ЗАКАЗ ОТМЕНЁН", 40)).putNull().putIntValue(1);
			} else {
				dp.putNull().putStringValue(PluginUtils.getDocumentNumberBarcode(check).getBarcode());
			}
			pc.sendRequest(Command.DEFER_DOCUMENT, dp);
			return;
		}
		// The first field selects cutting: 0 cuts and 1 does not.
		OutDataPacket dp = new OutDataPacket(cutFlag ? 0 : 1);
		if ((piritInfo.useFN() || piritInfo.isTrainingMode()) && check != null) {
			dp.putStringValue(check.getCustomerAddress());
			dp.putIntValue(0);
			// The three null fields keep the later requisites at their positions.
			dp.putStringValue(null).putStringValue(null).putStringValue(null)
					.putStringValue(check.getAdditionalRequisiteName())
					.putStringValue(check.getAdditionalRequisiteValue())
					.putStringValue(StringUtils.substring(check.getLegalEntityName(), 0, 128))
					.putStringValue(check.getLegalEntityInn());
			// The FFD 1.2 buyer fields are appended only when that format is in use.
			if (getInfo().useFfd12()) {
				dp.putStringValue(check.getLegalEntityBirthDateAsString())
						.putIntValue(check.getLegalEntityCitizenship())
						.putIntValue(check.getLegalEntityDocumentType())
						.putStringValue(check.getLegalEntityDocumentData())
						.putStringValue(check.getLegalEntityAddress());
			}
		}
		InDataPacket indp = pc.sendRequest(Command.CLOSE_DOCUMENT, dp);
		// Copies never overwrite the fiscal number and sign of the document.
		if (check != null && !check.isCopy()) {
			fillFDAndFP(check, StringUtils.trimToEmpty(indp.getStringValueNull(2)));
		}
	}

	private void fillFDAndFP(BaseFiscalDocument check, String signOnClose) {
		try {
			LastDocumentData lastDocumentData = getLastDocumentData();
			String fiscalDocumentSign = lastDocumentData.getFiscalDocumentSign();
			Long fiscalDocumentNumber = lastDocumentData.getFiscalDocumentNumber();
			// With an FN, missing data is taken from the close reply, which must match the whole
			// pattern, for example "ФД № 123 ФП 4567".
			if (getInfo().useFN() && (fiscalDocumentSign == null || fiscalDocumentNumber == null)) {
				log.warn("Command GET_RECEIPT_DATA hasn't got fiscalDocumentNumber or fiscalDocumentSign. Try to get it from CLOSE_DOCUMENT packet '{}'", signOnClose);
				Matcher matcher = FPD_PATTERN.matcher(signOnClose);
				if (!matcher.matches()) {
					throw new FiscalPrinterException(String.format("Error parse of %s: ", signOnClose));
				}
				// An empty digit group makes parseLong throw. That is caught below, and the check
				// is left unchanged.
				fiscalDocumentNumber = Long.parseLong(matcher.group(2));
				fiscalDocumentSign = matcher.group(4);
			}
			if (getInfo().isTrainingMode()) {
				fiscalDocumentSign = RandomStringUtils.randomNumeric(10);
			}
			check.setFiscalDocumentNumber(fiscalDocumentNumber);
			// The sign is padded to at least 10 characters and cut to 16, so "4567" becomes
			// "0000004567".
			check.setFiscalDocumentSign(StringUtils.left(StringUtils.leftPad(fiscalDocumentSign, 10, '0'), 16));
		} catch (Exception e) {
			log.warn("Error on get fiscal data: {}", e.getMessage());
		}
	}

	private void checkStatusOfEklzAndFiscalMemory(StatusFP status, InDataPacket statusDataPacket) {
		if (pirit != null && pirit.hasEklz()) {
			int val = statusDataPacket.getIntValue(1);
			// Only one description is added per call, in the order bits 4 or 5, then 6, then 7.
			if (BytesUtils.hasBit(val, 4) || BytesUtils.hasBit(val, 5)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_STATE_EKLZ"));
			} else if (BytesUtils.hasBit(val, 6)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_FREE_FISCAL_MEMORY"));
			} else if (BytesUtils.hasBit(val, 7)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_PASSWORD_FOR_ACCESS_TO_FISCAL_MEMORY"));
			}
		}
	}

	public long getLastFiscalDocumentNumber() throws FiscalPrinterException {
		return pirit.getLastFiscalDocumentNumber();
	}

	public LastDocumentData getLastDocumentData() {
		InDataPacket indp = getPiritConnectorSafe().sendRequest(Command.GET_RECEIPT_DATA, 2);
		FiscalPrinterInfo info = getInfo();
		boolean useFN = info.useFN();
		return new LastDocumentData()
				.setFiscalDocumentSign(useFN ? indp.getStringValueNull(8) : info.isTrainingMode() ? RandomStringUtils.randomNumeric(10) : null)
				.setFiscalDocumentNumber(useFN ? indp.getLongValueNull(9) : indp.getLongValueNull(4));
	}
	
	public long getLastDocNum() throws FiscalPrinterException {
		return getLastDocNum(getPiritConnectorSafe());
	}


	private long getLastDocNum(IPiritConnector pc) throws FiscalPrinterException {
		try {
			return validateLastDocAnswer(pc);
		} catch (Exception e) {
			// Any read failure still yields 0 on a printer without sales.
			if (hasNoSales(pc)){
				return 0;
			}
			if (e instanceof FiscalPrinterException){
				throw e;
			}
			throw new FiscalPrinterException(e);
		}
	}

	private long validateLastDocAnswer(IPiritConnector pc) throws FiscalPrinterException {
		long lastDocNum = getLastDocNumInner(pc);
		// A number above this bound is discarded as 0 only when the counters show no sales.
		if(lastDocNum > 16384000l && hasNoSales(pc)){
			log.debug("Invalid last doc {}",lastDocNum);
			return 0;
		}
		return lastDocNum;
	}

	private boolean hasNoSales(IPiritConnector pc) {
		log.debug("hasNoSales?");
		try {
			if (pc.sendRequest(Command.GET_COUNTERS, 4).getLongValue(1) != 0) {
				return false;
			}
			return true;
		} catch (Exception e){
			return false;
		}
	}

	public void printTestRequisites() throws FiscalPrinterException {
		if (pirit == null) {
			return;
		}
		SimpleServiceDocument doc = makeTestDocument("Реквизиты пользователя изменены");
		IPiritConnector pc = getPiritConnectorSafe();
		// Without logo printing, an extra "Изменение реквизитов" document is printed before the
		// main one.
		if(!piritConfig.getPrintLogo()) {
			printServiceDocument(pc, makeTestDocument("Изменение реквизитов"));
		}
		printServiceDocument(pc, doc);
	}

	private SimpleServiceDocument makeTestDocument(String testText) {
		SimpleServiceDocument doc = new SimpleServiceDocument();
		doc.setCashier(new Cashier());
		doc.addText("");
		doc.addText(testText);
		doc.addText("");
		return doc;
	}

	public void printTestReceipt(SimpleServiceDocument doc) throws FiscalPrinterException {
		if (pirit == null) {
			return;
		}
		printServiceDocument(doc);
	}

	private void printDocumentByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, FiscalDocument document) throws FiscalPrinterException {
		if (document instanceof Check) {
			printSomeCheckByTemplate(pc, sectionList, (Check) document);
		} else if (document instanceof Report) {
			Report report = (Report) document;
			if (report.isCopy()) {
				printReportCopyByTemplate(pc, sectionList, report);
			} else {
				printReportByTemplate(pc, report);
			}
		} else if (document instanceof Money) {
			printMoneyByTemplate(pc, sectionList, (Money) document);
		} else if (document instanceof DiscountsReport) {
			printServiceByTemplate(pc, sectionList, document);
		} else if (document instanceof BankReportDocument) {
			printBankReportByTemplate(pc, sectionList, document);
		} else if (document instanceof DepartReport) {
			printDepartReportByTemplate(pc, sectionList, document);
		} else {
			printServiceByTemplate(pc, sectionList, document);
		}
	}

	/**
	 * Печать отчета по отделам, согласно шаблонам.
	 *
	 * @param pc          команды протокола общения с ККМ
	 * @param sectionList секции шаблона.
	 * @param document    модель документа.
	 * @throws FiscalPrinterException
	 */
	private void printDepartReportByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, FiscalDocument document)
			throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				switch (section.getName()) {
					// Logo sections are skipped, the header opens the document, and cut closes it
					// with a cut.
					case "logo":
						break; // логотип здесь не печатается
					case "header":
						openServiceDocument(pc, document);
						printLinesList(pc, section.getContent());
						break;
					case "cut":
						closeDocument(pc, true);
						break;
					default:
						printLinesList(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}
	/**
	 * Авторизация ФР с новым заводским номером
	 *
	 * @param dateTime      дата и время авторизации
	 * @param factoryNumber заводской номер
	 * @param model         модель ФР
	 */
	public void authorize(LocalDateTime dateTime, String factoryNumber, VikiFiscalModel model) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		// The model suffix is appended to the factory number before authorizing. The printer is
		// then restarted.
		authorize(pc, dateTime, factoryNumber + PiritModel.getModelByFiscalModel(model).getModelSuffix());
		restartKKM(pc);
		restartPirit(pc, true, false);
	}
}
