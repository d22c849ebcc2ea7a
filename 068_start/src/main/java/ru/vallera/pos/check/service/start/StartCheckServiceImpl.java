/*
 * Builds sales data exports and spreadsheet reports from the point-of-sale database, and handles
 * the request files that ask for these exports. A sales export turns a range of shifts, a range of
 * dates, the open shift or the last closed shift into CRLF-separated transaction lines: each
 * stored document becomes one or more lines, in commit order, and the text goes through a
 * SaleReport file that is published through the cash script service. Every export takes a starting
 * transaction id from a database sequence before it writes, and stores the advanced id back into
 * the sequence afterwards. The spreadsheet builders share one flow: query or filter the records,
 * optionally narrow them to one fiscal drive number picked by a caller-supplied selector, fill a
 * workbook and store it. Read-only queries run inside session transactions that are rolled back
 * once the data has been read.
 */
package ru.vallera.pos.check.service.start;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.GoodsReport;
import ru.vallera.pos.check.GoodsReportCashier;
import ru.vallera.pos.check.GoodsReportCashierData;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.check.service.CheckServiceImpl;
import ru.vallera.pos.check.service.start.filereports.AtolSalesFlagCommand;
import ru.vallera.pos.check.service.start.filereports.SalesFlagFileHandler;
import ru.vallera.pos.check.service.start.filereports.SalesReportRequest;
import ru.vallera.pos.check.service.start.filereports.transactions.BaseTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.CloseDocumentTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.CloseShiftReportTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.CloseWaybillTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.DocumentDiscountTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.MoneyDocumentTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.OpenDocumentTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.OpenShiftReportTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.OpenWaybillTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.PaymentTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.PositionDiscountTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.PositionTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.TransactionType;
import ru.vallera.pos.check.service.start.filereports.transactions.WaybillPositionTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.ZReportTransaction;
import ru.vallera.pos.datasource.HibernateFactory;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Position;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Purchase;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.ReportFileEventListener;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.reports.ReportRange;
import ru.cynelin.reports.ReportRangeDate;
import ru.cynelin.reports.ReportRangeLong;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

/**
 * Реализация сервиса работы с документами для системы "Старт"
 */
@Service("document")
public class StartCheckServiceImpl extends CheckServiceImpl implements ReportFileEventListener {
	private static final Logger log = LoggerFactory.getLogger(StartCheckServiceImpl.class);

	/**
	 * Longest time waitReportFlagComplete keeps polling a request flag file for a readable command
	 * before it gives up with a SaleReportException.
	 */
	private static final Duration REPORT_FLAG_TIMEOUT = Duration.ofSeconds(5);

	/**
	 * Formats the dates in spreadsheet file names; the SQL date filters use the dashed pattern
	 * instead.
	 */
	private static final ru.cynelin.utils.formatters.Pattern DATE_FORMAT = ru.cynelin.utils.formatters.Pattern.YYYYMMDD;
	/**
	 * Divisor that turns the stored integer sums into values with two decimals, for example 12345
	 * into 123.45.
	 */
	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private final DocumentDAO documentDAO;
	private final ExchangeManager exchangeManager;
	private final StartLoyalService loyalty;
	private final CashScriptService cashScript;
	private final FiscalPrinter fp;
	private final Bank bank;
	private final PaymentSystem paymentSystem;
	/**
	 * Both settings are read in start(), so every export that reads them needs start() to have run
	 * first.
	 */
	private ERPSettings erpSettings;
	private CashSettings cashSettings;

	public StartCheckServiceImpl(DocumentDAO documentDAO, ExchangeManager exchangeManager, HibernateFactory hibernateFactory,
								 StartLoyalService loyalty, CashScriptService cashScript, FiscalPrinter fp, Bank bank, PaymentSystem paymentSystem) {
		super(hibernateFactory);
		this.documentDAO = documentDAO;
		this.exchangeManager = exchangeManager;
		this.loyalty = loyalty;
		this.cashScript = cashScript;
		this.fp = fp;
		this.bank = bank;
		this.paymentSystem = paymentSystem;
	}

	/**
	 * Runs the base start-up, loads the export and cash settings these report methods depend on,
	 * and registers this instance as the CheckService in the bundle registry.
	 */
	@Override
	public void start() {
		super.start();
		erpSettings = SettingsManager.getSettings(ERPSettings.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		BundleManager.add(CheckService.class, this);
	}

	/**
	 * Seeds the shared transaction counter in BaseTransaction from the export sequence. Call it
	 * before any transaction objects of a report are built, and pair it with updateTransactionID
	 * once the report is written.
	 */
	private void initTransactionID() {
		Session session = getSession();
		Transaction transaction;
		// If a transaction cannot begin, for instance because the session still has one open, that
		// transaction is rolled back and a new one is begun; a second failure propagates to the
		// caller.
		try {
			transaction = session.beginTransaction();
		} catch (Exception e) {
			log.warn("Can't begin a transaction. {}.Message is '{}'\nWill try to rollback existent transaction and begin new", e.getClass().getSimpleName(), e.getMessage());
			session.getTransaction().rollback();
			log.info("Existent transaction has rollback. Try to begin new transaction");
			transaction = session.beginTransaction();
			log.info("New transaction has began successfully");
		}
		// nextval advances the sequence and returns its new value, so the id taken here is never
		// handed out by the sequence again.
		Query query = session.createSQLQuery("SELECT nextval( 'start_export_transaction_id' ) ");
		long tid = ((BigInteger) query.uniqueResult()).longValue();
		log.info("nextval(start_export_transaction_id) is {}", tid);
		BaseTransaction.setTID(tid);
		transaction.commit();
	}

	/**
	 * Writes the counter from BaseTransaction back into the export sequence. With false as the
	 * third argument of setval, the next nextval returns exactly that value, so the next export
	 * continues where this one stopped.
	 */
	private void updateTransactionID() {
		Session session = getSession();
		Transaction transaction = session.beginTransaction();
		Query query = session.createSQLQuery("SELECT setval('start_export_transaction_id', " + BaseTransaction.getTID() + ", false) ");
		long tid = ((BigInteger) query.uniqueResult()).longValue();
		log.info("setval(start_export_transaction_id) to {}", tid);
		transaction.commit();
	}

	/**
	 * Exports the documents of one shift (the shift behind the given report, or the open shift
	 * when it is null) into the default report file. Only SaleReportException is caught and
	 * logged; other exceptions reach the caller, and on either path the sequence is not advanced
	 * back.
	 */
	public void makeShiftReportForExternalSystem(ReportShiftEntity reportShiftNumber) {
		try {
			initTransactionID();
			// Not the overwriting variant: the file is opened at the exchange manager's report
			// path.
			SaleReport saleReport = SaleReport.makeReport(getCashNumber(), exchangeManager.getReportFilePath(), erpSettings.getFrontolEncoding(), erpSettings.isInsertBOM());
			makeShiftReport(saleReport, getShiftForReport(reportShiftNumber));
			saleReport.publish(cashScript);
			updateTransactionID();
		} catch (SaleReportException e) {
			log.error("Unable to prepare shift report", e);
		}
	}

	/**
	 * Writes the QR image bytes to a fixed file name under root and returns that path; commons-io
	 * creates missing parent folders and replaces an existing file.
	 */
	public Path exportNSPKStaticQR(Path root, byte[] value) throws Exception {
		Path result = root.resolve("QR-код кассы для оплаты через НСПК СБП.png");
		FileUtils.writeByteArrayToFile(result.toFile(), value);
		return result;
	}

	/**
	 * Writes one waybill as an open line, a line per position and a close line, into a file named
	 * by the waybill under root, overwriting any earlier copy. On success it publishes the file
	 * and stores the export time in the settings. On failure it logs and rethrows.
	 */
	public Path makeWaybillForExternalSystem(Path root,
											 EgaisWayBill wayBill) throws Exception {
		StringBuilder sb = new StringBuilder();

		long cashNumber = getCashNumber();
		// The shift number comes from the open shift, or from the last closed shift when no shift
		// is open.
		Long numShift = (getCurrentShift() != null ? getCurrentShift() : getLastClosedShift()).getNumShift();
		sb.append(new OpenWaybillTransaction(cashNumber, numShift, wayBill)).append("\r\n");

		// Position lines come in the iteration order of the waybill's position map.
		wayBill.getPositions().values().forEach(
			position -> sb.append(new WaybillPositionTransaction(cashNumber, numShift, wayBill, position)).append("\r\n"));

		sb.append(new CloseWaybillTransaction(cashNumber, numShift, wayBill)).append("\r\n");

		try {
			Path result = root.resolve(wayBill.getFileNameFor1C());
			SaleReport report = SaleReport.makeReportWithOverWrite(cashNumber, result, erpSettings.getFrontolEncoding(), erpSettings.isInsertBOM());
			report.writeTo(sb.toString());
			report.publish(cashScript);
			// Recorded only after the file was written and published, so a failed export leaves
			// the last export time unchanged.
			erpSettings.setLastWaybillExport1C(Now.localDateTime());
			return result;
		} catch (Exception e) {
			log.error("Unable to save EGAIS Waybill for 1C", e);
			throw e;
		}
	}

	/**
	 * A null shift only logs a warning and writes nothing. An IOException from the file is logged
	 * and swallowed, so the caller carries on with whatever was already written.
	 */
	private void makeShiftReport(SaleReport reportFile, ShiftEntity shift) {
		if (shift == null) {
			log.warn("No shift for report");
			return;
		}
		try {
			makeReport(reportFile, shift);
		} catch (IOException e) {
			log.error("", e);
		}
	}

	/**
	 * An explicit report shift takes precedence over the open shift.
	 */
	private ShiftEntity getShiftForReport(ReportShiftEntity reportShiftNumber) {
		if (reportShiftNumber != null)
			return reportShiftNumber.getShift();
		return getCurrentShift();
	}

	/**
	 * Streams every document of the shift, in commit order, into the report. The transaction only
	 * gives the scroll a context and is rolled back because nothing is changed.
	 */
	private void makeReport(SaleReport reportFile, ShiftEntity shift) throws IOException {
		Transaction t = getSession().beginTransaction();
		// The two collections are set to separate selects instead of being joined into the
		// scrolled rows, and the criteria on DocumentEntity return all of its mapped subclasses.
		Criteria criteria = getSession().createCriteria(DocumentEntity.class)
				.setFetchMode("inventories", FetchMode.SELECT)
				.setFetchMode("paymentsTypes", FetchMode.SELECT)
				.add(Restrictions.eq("shift.id", shift.getId()))
				.addOrder(Order.asc("dateCommit"));
		ScrollableResults results = criteria.scroll();
		wrapDocumentEntities(reportFile, results);
		t.rollback();
	}

	/**
	 * Turns each scrolled document into transaction lines by its runtime type. Types not handled
	 * here add nothing, and a null result set writes nothing.
	 */
	private void wrapDocumentEntities(SaleReport reportFile, ScrollableResults results) throws IOException {
		if (results == null)
			return;

		StringBuilder builder = new StringBuilder();
		// Incoming sales always pass; tare-opening documents pass only when the export settings
		// ask for them.
		Set<PurchaseType> allowPurchaseTypes = new HashSet<>();
		allowPurchaseTypes.add(PurchaseType.INFLOW);
		if (erpSettings.isTareOpeningInSaleReport() ) allowPurchaseTypes.add(PurchaseType.TARE_OPENING);
		int iteration = 0;
		while (results.next()) {
			Object result = results.get(0);
			if (result instanceof PurchaseEntity e) {
				wrapPurchase(e, builder, allowPurchaseTypes);
			} else if (result instanceof IntroductionEntity introductionEntity) {
				builder.append(new MoneyDocumentTransaction(introductionEntity)).append("\r\n");
			} else if (result instanceof WithdrawalEntity withdrawalEntity) {
				builder.append(new MoneyDocumentTransaction(withdrawalEntity)).append("\r\n");
			} else if (result instanceof ReportShiftEntity reportShift) {
				// An open-shift report gives one line and a close-shift report gives a Z-report
				// line followed by a close-shift line; other report types add nothing.
				if (reportShift.getReportShiftType() == ReportShiftType.OPEN_SHIFT)
					builder.append(new OpenShiftReportTransaction(reportShift)).append("\r\n");
				else if (reportShift.getReportShiftType() == ReportShiftType.CLOSE_SHIFT)
					builder.append(new ZReportTransaction(reportShift)).append("\r\n").append(new CloseShiftReportTransaction(reportShift)).append("\r\n");
			}
			// The buffer is written out after the documents at indexes 0, 1000, 2000 and so on.
			// With 2500 documents that gives writes of 1, 1000 and 1000 documents, and the last
			// 499 go out after the loop.
			if (iteration % 1000 == 0) {
				reportFile.writeTo(builder.toString());
				builder.setLength(0);
			}
			iteration++;
		}
		// Writes the tail that the periodic flush did not reach.
		if (builder.length() > 0) reportFile.writeTo(builder.toString());
	}

	/**
	 * Emits one purchase as a block: open line, each position followed by its discount lines,
	 * payment lines, whole-check discount lines, then the close line. Purchases that are not
	 * Registered, or whose type is not in the allowed set, add nothing at all.
	 */
	private void wrapPurchase(PurchaseEntity purchase, StringBuilder sb, Set<PurchaseType> allowPurchaseTypes) {
		if (purchase.getCheckStatus() != CheckStatus.Registered || !allowPurchaseTypes.contains(purchase.getPurchaseType())) return;

		sb.append(new OpenDocumentTransaction(purchase)).append("\r\n");

		List<AdvertisingAction4Position> positionActions = null;
		List<AdvertisingAction4Purchase> purchaseActions = null;

		// With no loyalty service, or when it has no discount report for this purchase, both
		// action lists stay null and no discount lines are written.
		if (loyalty != null) {
			DiscountsReport dReport = loyalty.getDiscountsReportForPurchase(purchase);
			if (dReport != null) {
				positionActions = dReport.getPositionActions();
				purchaseActions = dReport.getPurchaseActions();
			}
		}

		for (PositionEntity position : purchase.getPositions()) {
			sb.append(new PositionTransaction(purchase, position, erpSettings.isArticleAlwaysReport())).append("\r\n");
			//Если есть акции для позиций, добавляем информацию по ним
			wrapPositionActions(sb, purchase, positionActions, position);
		}

		//Обрабатываем задействованные оплаты в продаже и добавляем информацию по ним
		wrapPayments(sb, purchase);

		//Если есть акции для всего чека, добавляем информацию по ним
		wrapDocumentActions(sb, purchase, purchaseActions);

		sb.append(new CloseDocumentTransaction(purchase)).append("\r\n");
	}

	/**
	 * Sums the end payment amounts into two groups, cash payments under key "1" and every other
	 * payment under "2", and writes two lines per group. For example cash 300 and two card
	 * payments of 200 and 100 give the groups 300 and 300 and four lines in total.
	 */
	private void wrapPayments(StringBuilder sb, PurchaseEntity purchase) {
		Map<String, Long> paymentSum = purchase.getPayments()
			.stream()
			//группируем по типу оплаты - наличные и безнал
			.collect(Collectors.groupingBy(p -> p instanceof CashPaymentEntity ? "1" : "2",
				//считаем сумму платежей относящихся к одной группе
				Collectors.summingLong(PaymentEntity::getEndSumPay)));
		//Для всех групп оплат заполняем информацию об оплате
		paymentSum.entrySet().forEach(entry -> sb.append(new PaymentTransaction(TransactionType.PAYMENT_WITHOUT_ENTERED_SUM, purchase, entry)).append("\r\n")
			.append(new PaymentTransaction(TransactionType.PAYMENT_DISTRIBUTION, purchase, entry)).append("\r\n"));
	}

	/**
	 * A null or empty action list adds no lines.
	 */
	private void wrapDocumentActions(StringBuilder sb, PurchaseEntity purchase, List<AdvertisingAction4Purchase> purchaseActions) {
		if (CollectionUtils.isNotEmpty(purchaseActions)) {
			for (AdvertisingAction4Purchase purchaseAction : purchaseActions) {
				sb.append(new DocumentDiscountTransaction(purchase, purchaseAction)).append("\r\n");
			}
		}
	}

	/**
	 * Scans every position action for each position, so a position gets one discount line per
	 * action whose position number matches its own.
	 */
	private void wrapPositionActions(StringBuilder sb, PurchaseEntity purchase, List<AdvertisingAction4Position> positionActions, PositionEntity position) {
		if (CollectionUtils.isNotEmpty(positionActions)) {
			for (AdvertisingAction4Position positionAction : positionActions) {
				if (positionAction.getPositionNumber() == position.getNumber()) {
					sb.append(new PositionDiscountTransaction(purchase, position, positionAction)).append("\r\n");
				}
			}
		}
	}

	/**
	 * Reads the flag file in the export encoding. Any read failure is logged and gives an empty
	 * list, so the caller simply polls again.
	 */
	private List<String> getListFromFile(File file) {
		try {
			return Files.readAllLines(file.toPath(), erpSettings.getFrontolEncoding());
		} catch (Exception e) {
			log.error("Error on read file {}", file.toPath(), e);
		}
		return Collections.emptyList();
	}

	/**
	 * Polls the flag file every 100 ms and feeds each line to the flag handler; the result for the
	 * last line read decides. An empty or unparsed file keeps the loop going until
	 * REPORT_FLAG_TIMEOUT expires, which throws SaleReportException, as does a request whose
	 * command is unknown.
	 */
	@SuppressWarnings("BusyWait")
	private SalesReportRequest waitReportFlagComplete(File reportFlagFile) throws Exception {
		Timer timer = Timer.of(REPORT_FLAG_TIMEOUT);
		SalesReportRequest handle = null;
		SalesFlagFileHandler handler = new SalesFlagFileHandler();
		do {
			for (String salesFlagFileLine : getListFromFile(reportFlagFile)) {
				handle = handler.handle(salesFlagFileLine);
			}
			if (handle == null) {
				if (timer.isExpired()) {
					throw new SaleReportException("Report flag complete timeout expired");
				}
				ThreadUtils.sleep(100);
			}
		} while (handle == null);
		if (handle.getCommand() == AtolSalesFlagCommand.UNKNOWN_COMMAND) {
			throw new SaleReportException("Report flag has unknown command");
		}
		return handle;
	}

	/**
	 * Handles a new request flag file: it waits for a complete request, takes a transaction id,
	 * writes the requested export over the target file, publishes it and stores the id back. Every
	 * failure is only logged, and the flag file is deleted in the finally block whatever the
	 * outcome.
	 */
	@Override
	public void eventReportFlagFileCreated(File reportFlagFile, Path pathToSaveReportFile, ReportFileCallback reportFileCallback) {
		try {
			log.info("Receiving sales flag file");
			SalesReportRequest reportRequest = waitReportFlagComplete(reportFlagFile);
			log.info(reportRequest.toString());

			// The id is taken only after the request has been read, so a timed-out or unknown
			// request does not touch the sequence.
			initTransactionID();

			SaleReport saleReport = SaleReport.makeReportWithOverWrite(getCashNumber(), pathToSaveReportFile, erpSettings.getFrontolEncoding(), erpSettings.isInsertBOM());
			makeReportByCommand(saleReport, reportRequest);
			saleReport.publish(cashScript);

			updateTransactionID();
		} catch (Exception e) {
			log.error("Error on handling sales flag file", e);
		} finally {
			reportFileCallback.deleteFileFlag();
		}
	}

	/**
	 * Dispatches a request to the matching export. A range command with either bound missing
	 * throws IllegalArgumentException, and commands with no case throw SaleReportException; both
	 * end up in the caller's log.
	 */
	private void makeReportByCommand(SaleReport reportFile, SalesReportRequest reportRequest) throws IOException, SaleReportException {
			switch (reportRequest.getCommand()) {
			case TRANSACTIONSBYSESSIONSRANGE:  //Control System: export transactions by. Лог транзакций на основании номеров смен
				// Both shift bounds are inclusive; see getShifts.
				if (reportRequest.getShiftFrom() != null && reportRequest.getShiftTo() != null) {
					makeShiftReport(reportFile, reportRequest.getShiftFrom(), reportRequest.getShiftTo());
				} else
					throw new IllegalArgumentException("Shift from or shift to is null in sales flag");
				break;
			case TRANSACTIONSBYDATERANGE: //Control System: export transactions by. Лог транзакций на основании даты
			// The date and date-time commands share one path, with the bounds taken as given,
			// inclusive at both ends.
			case TRANSACTIONSBYDATETIMERANGE:
				if (reportRequest.getDateFrom() != null && reportRequest.getDateTo() != null) {
					makeShiftReport(reportFile, reportRequest.getDateFrom(), reportRequest.getDateTo());
				} else
					throw new IllegalArgumentException("Shift from or shift to is null in sales flag");
				break;
			case CURSESSIONTRANSACTIONS: // Лог транзакций на основании номера открытой смены
				makeShiftReport(reportFile, getCurrentShift());
				break;
			case LASTSESSIONTRANSACTIONS:    // Лог транзакций на основании номера предыдущей закрытой смены
				makeShiftReport(reportFile, getLastClosedShift());
				break;
			// This command writes no report lines; it deletes every shift except the open one.
			case CS_DELETE_ALL_SHIFTS:
				deleteClosedShifts();
				break;
			default:
				throw new SaleReportException("Can't make report for command "+ reportRequest.getCommand());
		}
	}

	/**
	 * Collects the ids of every shift other than the open one and passes them to deleteShifts in
	 * one transaction. A failure inside the transaction rolls it back and is not rethrown; the
	 * outer handler logs failures from finding the open shift or beginning the transaction.
	 */
	private void deleteClosedShifts() {
		try {
			ShiftEntity currentShift = getCurrentShift();
			Transaction t = getSession().beginTransaction();
			try {
				Criteria criteria = getSession().createCriteria(ShiftEntity.class);
				// With no open shift the restriction is skipped, so all shifts are selected.
				if (currentShift != null) {
					criteria.add(Restrictions.ne("id", currentShift.getId()));
				}
				criteria.setProjection(Projections.id());
				List list = criteria.list();
				if (CollectionUtils.isNotEmpty(list)) {
					deleteShifts(list);
				}
				t.commit();
			} catch (Exception e) {
				t.rollback();
			}
		} catch (Exception e) {
			log.error("Unable to delete old shifts", e);
		}
	}

	/**
	 * Builds the sales workbook for one SQL filter: load the rows, keep those of the selected
	 * fiscal drive, add them to the workbook, store it under the supplied name. No rows, or a
	 * selector that returns null, ends in an exception with the no-data message.
	 */
	private Path makeSaleReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector, String sqlFilter, Supplier<String> filenameProducer) throws Exception {
		StopTimer timer = new StopTimer();
		SaleReportExcel report = new SaleReportExcel();
		log.debug("Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		List<Object[]> list = getSaleReportRecords(sqlFilter);
		log.debug("Query executing: {}", timer.getElapsedTimeAsStringAndRestart());

		// Returns null when the selector picks nothing, and the check below turns that into the
		// same no-data exception.
		List<SaleReportRecord> saleReportRecords = filterSaleReportRecordsFyFn(list, fnSelector);
		if ((saleReportRecords == null) || (saleReportRecords.isEmpty())) { throw new Exception("Нет данных за\u00a0выбранный период"); }
		saleReportRecords.forEach(report::addSaleReportRecord);

		// Checked as well after adding, since the workbook counts the records it actually took.
		if (report.getRecordCount() == 0) throw new Exception("Нет данных за\u00a0выбранный период");

		log.debug("Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		Path resultFile = report.store(destFolder, filenameProducer.get());
		log.debug("Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());

		return resultFile;
	}

	/**
	 * The column order of this select fixes the record indexes that filterSaleReportRecordsFyFn
	 * and SaleReportRecord.parse read, for example eklznum at 1, qnty at 7 and purchase_id at 17.
	 * sqlFilter has to be empty or a complete WHERE clause.
	 */
	private List<Object[]> getSaleReportRecords(String sqlFilter) {
		Transaction t = getSession().beginTransaction();
		try {
			SQLQuery query = getSession().createSQLQuery(
					"SELECT dateCommit, eklznum, numshift, numberfield, barcode, product_name, group_name, qnty, pos_sum, check_sum," +
							" alc_code, alcoholic_content, volume, card_number, tax, tax_mode, measure_code, purchase_id, cashier, agent_id" +
							" FROM v_sale_report_new " + sqlFilter
			);
			return query.list();
		} finally {
			t.rollback();
		}
	}

	/**
	 * Overload for filters that contain no named parameters.
	 */
	private List<Object[]> getGoodsReportRecords(String sqlFilter) {
		return getGoodsReportRecords(sqlFilter, new HashMap<>());
	}

	/**
	 * The filter's named parameters take their values from params.
	 */
	private List<Object[]> getGoodsReportRecords(String sqlFilter, Map<String, Object> params) {
		// sqlFilter must start with WHERE, because each half of the union adds its own AND
		// condition after it.
		Transaction t = getSession().beginTransaction();
		try {
			// When grouping by cashier is off, every row gets an empty cashier, so fillGoodsReport
			// builds a single block.
			String cashierField = cashSettings.isGroupGoodsReportByCashier() ? "cashier" : "'' as cashier";
			// Groups by cashier, product, unit and precision. The union gives sales (qnty >= 0)
			// and returns (qnty < 0) of the same product separate rows instead of netting them.
			String query = "SELECT %s, product_name, measure_code, sum(qnty), precision FROM v_sale_report_new \n%s\n%s\nGROUP BY 1, 2, 3, 5\n";
			SQLQuery sqlQuery = getSession().createSQLQuery(
					String.format(query, cashierField, sqlFilter, "AND qnty >= 0") + "UNION ALL\n" + String.format(query, cashierField, sqlFilter, "AND qnty < 0")
			);
			params.forEach(sqlQuery::setParameter);
			return sqlQuery.list();
		} finally {
			t.rollback();
		}
	}

	/**
	 * Splits one report row's share of its check across payment kinds. The first row from
	 * getPaymentsFromDatabase gives the bank, barter, prepayment and postpayment amounts scaled by
	 * transformPayment, and cash is whatever remains of the row sum. For example posSum 250.00,
	 * factor 1 and a cashless share of 125.00 leave 125.00 in cash.
	 */
	private PaymentsRecord requestPayments(Integer purchaseId, BigDecimal refundFactor, BigDecimal checkSum, BigDecimal posSum) {
		PaymentsRecord payment = new PaymentsRecord();
		Transaction t = getSession().beginTransaction();
		try {
			List<Object[]> payments = getPaymentsFromDatabase(purchaseId);
			if (!payments.isEmpty()) {
				Object[] values = payments.iterator().next();
				// The provider of the first card payment row is matched against the supported bank
				// terminals first, then the active payment-system terminals; with no match the
				// bank name stays null.
				String bankName = Stream.concat(bank.getSupportedTerminals().stream(), paymentSystem.getActiveTerminals().stream())
						.filter(terminal -> terminal.getProvider().equals(values[0]))
						.findFirst()
						.map(BankTerminal::getReadableName)
						.orElse(null);
				payment.setBankName(bankName)
						.setCashless(transformPayment(values[1], refundFactor, checkSum, posSum))
						.setBarter(transformPayment(values[2], refundFactor, checkSum, posSum))
						.setPrePayment(transformPayment(values[3], refundFactor, checkSum, posSum))
						.setPostPayment(transformPayment(values[4], refundFactor, checkSum, posSum));
			}
			// The sign of the refund factor makes the cash share of a returned row negative, the
			// same as the other parts.
			payment.setCash(posSum.multiply(refundFactor).subtract(payment.getCashless()).subtract(payment.getBarter())
					.subtract(payment.getPrePayment()).subtract(payment.getPostPayment()).setScale(2, RoundingMode.HALF_UP));
			return payment;
		} finally {
			t.rollback();
		}
	}

	/**
	 * Sums the purchase's payments per bank id by kind. Card payments count only with a positive
	 * amount, groups whose four sums are all zero are dropped, and at most one row comes back, so
	 * a purchase paid only in cash yields an empty list.
	 */
	private List<Object[]> getPaymentsFromDatabase(Integer purchaseId) {
		SQLQuery query = getSession().createSQLQuery(
				"SELECT tmp.* FROM (\n" +
						"SELECT\n" +
						"bank.bankid,\n" +
						"SUM(CASE WHEN bank.id IS NULL THEN 0 ELSE pay.sumpay END) as bank_pay,\n" +
						"SUM(CASE WHEN barter.id IS NULL THEN 0 ELSE pay.sumpay END) as barter_pay,\n" +
						"SUM(CASE WHEN pre.id IS NULL THEN 0 ELSE pay.sumpay END) as pre_pay,\n" +
						"SUM(CASE WHEN post.id IS NULL THEN 0 ELSE pay.sumpay END) as post_pay\n" +
						"FROM data.ch_payment pay\n" +
						"LEFT JOIN data.ch_bankcardpayment bank ON (pay.id = bank.id and bank.amount > 0)\n" +
						"LEFT JOIN data.ch_barterpayment barter ON (pay.id = barter.id)\n" +
						"LEFT JOIN data.ch_prepayment pre ON (pay.id = pre.id)\n" +
						"LEFT JOIN data.ch_postpayment post ON (pay.id = post.id)\n" +
						"WHERE pay.id_purchase = " + purchaseId + "\n" +
						"GROUP BY 1\n" +
						") tmp\n" +
						"WHERE tmp.bank_pay + tmp.barter_pay + tmp.pre_pay + tmp.post_pay > 0\n" +
						"LIMIT 1"
		);
		return query.list();
	}

	/**
	 * Scales a payment amount to two decimals, applies the refund sign and takes the row's
	 * proportional share of it. For example 50000 becomes 500.00, and with checkSum 1000.00 and
	 * posSum 250.00 the result is 500.00 / 1000.00 × 250.00 = 125.00.
	 */
	private BigDecimal transformPayment(Object value, BigDecimal refundFactor, BigDecimal checkSum, BigDecimal posSum) {
		BigDecimal subResult = ((BigDecimal) value).divide(HUNDRED, 2, RoundingMode.HALF_UP).multiply(refundFactor);
		return subResult.divide(checkSum, 10, RoundingMode.HALF_UP).multiply(posSum).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * Collects the distinct fiscal drive numbers in sorted order, with null read as an empty
	 * string, and lets the selector pick one. Only the picked drive's rows are parsed. A null pick
	 * returns null, and no rows at all throws the no-data exception.
	 */
	private List<SaleReportRecord> filterSaleReportRecordsFyFn(List<Object[]> resultsList, Function<Collection<String>, String> fnSelector) throws Exception {
		LinkedHashSet<String> fnList = resultsList.stream().map(record -> getFnNumber(record[1])).sorted()
				.collect(Collectors.toCollection(LinkedHashSet::new));
		if (fnList.isEmpty()) { throw new Exception("Нет данных за\u00a0выбранный период"); }

		String selected = fnSelector.apply(fnList);
		if (selected == null) { return null; }

		return resultsList.stream().filter(record -> StringUtils.equals(getFnNumber(record[1]), selected))
				.map(record -> SaleReportRecord.parse(record, () -> {
					// Each parsed record gets a supplier that fetches its payment split; the
					// supplier runs a payment query for that row's purchase each time it is
					// called.
					BigDecimal refundFactor = BigDecimal.ONE;
					if (record[7] != null) {
						// Only the sign of the quantity matters here: a negative qnty such as
						// -2000 gives a factor of -1 and any other value gives 1, and with no qnty
						// the factor stays 1.
						BigDecimal amount = ((BigDecimal) record[7]).divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
						refundFactor = BigDecimal.valueOf((amount.compareTo(BigDecimal.ZERO) < 0) ? -1 : 1);
					}
					BigDecimal posSum = ((BigDecimal) record[8]).divide(HUNDRED, 2, RoundingMode.HALF_UP);
					BigDecimal checkSum = BigDecimal.valueOf(((BigInteger)record[9]).longValue()).divide(HUNDRED, 2, RoundingMode.HALF_UP);
					return requestPayments(((BigInteger)record[17]).intValue(), refundFactor, checkSum, posSum);
				}))
				.collect(Collectors.toList());
	}

	/**
	 * Builds the orders workbook from purchases that belong to a shift and are deferred or
	 * deleted, oldest first. With local order storage the list is first narrowed to one fiscal
	 * drive, and a null pick returns null without storing a file.
	 */
	private Path makeOrdersReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector, List<PurchaseEntity> purchases, String filename)
			throws Exception {
		StopTimer timer = new StopTimer();
		OrderReportExcel report = new OrderReportExcel();
		report.setDefaultShopName(cashSettings.getShopName());
		log.debug("Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());

		purchases = purchases.stream().filter(p -> (p.getShift() != null) && (p.isDeferred() || p.isDeleted()))
				.sorted(Comparator.comparing(DocumentEntity::getDateCreate)).collect(Collectors.toList());

		if (cashSettings.isLocalOrdersStorage()) {
			purchases = filterByFn(fnSelector, purchases);
			if (purchases == null) { return null; }
		}

		if (purchases.isEmpty()) { throw new Exception("Нет данных за\u00a0выбранный период"); }
		// A purchase with a linked sale gives a record pairing that sale with it. It also gets its
		// own record when it is deferred, or when it is deleted and has at least one refund
		// purchase.
		for (PurchaseEntity purchase : purchases) {
			if (purchase.getSalePurchase() != null)
				report.addOrderReportRecord(OrderReportRecord.parse(purchase.getSalePurchase(), purchase));
			if (purchase.isDeferred() || purchase.isDeleted() && (!purchase.getRefundPurchases().isEmpty()))
				report.addOrderReportRecord(OrderReportRecord.parse(purchase, null));
		}

		log.debug("Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		Path resultFile = report.store(destFolder, filename);
		log.debug("Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());

		return resultFile;
	}

	/**
	 * Builds the orders workbook from a server-side purchase list. Purchases created strictly
	 * after the start of the first day and before the start of the day after the last, in the
	 * system time zone, are reported oldest first, paired with the deferred purchases they refer
	 * to. An empty range throws the no-data exception.
	 */
	private Path makeOrdersReportToExcelFromServer(Path destFolder, ReportRangeDate range, List<PurchaseEntity> allPurchases, String filename)
			throws Exception {
		StopTimer timer = new StopTimer();
		OrderReportExcel report = new OrderReportExcel();
		log.debug("Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());

		List<PurchaseEntity> purchasesInDateRange = allPurchases.stream().filter(
			it -> it.getDateCreate().after(Date.from(
				range.getBeginDate()
					.atStartOfDay(ZoneId.systemDefault())
					.toInstant()))
				&& it.getDateCreate().before(Date.from(
				range.getEndDate().plusDays(1)
					.atStartOfDay(ZoneId.systemDefault())
					.toInstant())))
			.sorted(Comparator.comparing(DocumentEntity::getDateCreate))
			.collect(Collectors.toList());
		if (purchasesInDateRange.isEmpty()) {
			throw new Exception("Нет данных за\u00a0выбранный период");
		} else {
			// Maps the original id of every deferred purchase in the whole list, not only the
			// range, to that purchase. Collectors.toMap throws IllegalStateException when two
			// deferred purchases share an original id.
			Map<String, PurchaseEntity> uniqueIdToChangedPurchase = allPurchases.stream().filter(pe -> pe.getCheckStatus().isDeferred())
				.collect(Collectors.toMap(pe -> pe.getExtData(PurchaseExtDataKey.DEFER_ORIGINAL_ID), Function.identity()));
			for (PurchaseEntity purchase : purchasesInDateRange) {
				// A deleted purchase is linked through its original id, any other through its
				// parent id; a record is added only when that id leads to a deferred purchase in
				// the map.
				String parentId = purchase.getCheckStatus().isDeleted() ?
					purchase.getExtData(PurchaseExtDataKey.DEFER_ORIGINAL_ID) :
					purchase.getExtData(PurchaseExtDataKey.DEFER_PARENT_ID);
				if (parentId != null) {
					PurchaseEntity purchaseToSubtract = uniqueIdToChangedPurchase.get(parentId);
					if (purchaseToSubtract != null) {
						report.addOrderReportRecord(OrderReportRecord.parse(purchaseToSubtract, purchase));
					}
				}
				if (purchase.isDeferred()) {
					report.addOrderReportRecord(OrderReportRecord.parse(purchase, null));
				}
			}
		}

		log.debug("Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		Path resultFile = report.store(destFolder, filename);
		log.debug("Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());

		return resultFile;
	}

	/**
	 * Narrows purchases to the fiscal drive picked by the selector from their sorted distinct
	 * shift drive numbers, trimmed with null read as empty. Returns null when nothing is picked
	 * and throws the no-data exception for an empty list. Every purchase needs a shift, which the
	 * caller's filter ensures.
	 */
	@Nullable
	private static List<PurchaseEntity> filterByFn(Function<Collection<String>, String> fnSelector, List<PurchaseEntity> purchases) throws Exception {
		LinkedHashSet<String> fnList = purchases.stream().map(p -> StringUtils.trimToEmpty(p.getShift().getEklzNum())).sorted()
				.collect(Collectors.toCollection(LinkedHashSet::new));
		if (fnList.isEmpty()) { throw new Exception("Нет данных за\u00a0выбранный период"); }

		String selected = fnSelector.apply(fnList);
		if (selected == null) { return null; }

		purchases = purchases.stream()
				.filter(record -> selected.equals(StringUtils.trimToEmpty(record.getShift().getEklzNum()))).collect(Collectors.toList());
		return purchases;
	}

	/**
	 * Turns a null drive number into an empty string, so records without a number can still be
	 * grouped and selected.
	 */
	private String getFnNumber(Object value) {
		return ObjectUtils.defaultIfNull(value, "").toString();
	}

	/**
	 * Shift bounds are inclusive, and the file name shows one number or a dashed pair, for example
	 * sales_5.xlsx for shifts 5 to 5 and sales_5-7.xlsx for 5 to 7.
	 */
	public Path makeSaleReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector, ReportRangeLong range) throws Exception {
		Long shiftFrom = range.getBegin();
		Long shiftTo = range.getEnd();
		return makeSaleReportToExcel(destFolder, fnSelector, String.format("WHERE numshift >= %s AND numshift <= %s", shiftFrom, shiftTo),
				() -> "sales_" + shiftFrom + (!shiftTo.equals(shiftFrom) ? "-" + shiftTo : "") + ".xlsx");
	}

	/**
	 * Keeps rows committed strictly after the start of the first day and before the start of the
	 * day after the last, so the last day is whole. The file name shows the first date, and the
	 * last one after a dash when the two differ.
	 */
	public Path makeSaleReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector, ReportRangeDate range) throws Exception {
		LocalDate dateFrom = range.getBeginDate();
		LocalDate dateTo = range.getEndDate();
		return makeSaleReportToExcel(
				destFolder, fnSelector, String.format("WHERE dateCommit > '%s' AND dateCommit < '%s'",
						dateFrom.atStartOfDay().format(ru.cynelin.utils.formatters.Pattern.YYYYMMDD_dash.formatter()),
						dateTo.plusDays(1).atStartOfDay().format(ru.cynelin.utils.formatters.Pattern.YYYYMMDD_dash.formatter())
				), () -> "sales_" + dateFrom.format(DATE_FORMAT.formatter()) + (!dateTo.equals(dateFrom) ? '-' + dateTo.format(DATE_FORMAT.formatter()) : "") + ".xlsx"
		);
	}

	/**
	 * Loads the purchases of the inclusive shift range and builds the local orders workbook; the
	 * remote-storage setting is not checked on this path.
	 */
	public Path makeOrdersReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector, ReportRangeLong range) throws Exception {
		Long shiftFrom = range.getBegin();
		Long shiftTo = range.getEnd();
		List<PurchaseEntity> purchases = getPurchasesByShiftNum(shiftFrom, shiftTo);
		return makeOrdersReportToExcel(destFolder, fnSelector, purchases,
				"orders_" + shiftFrom + (!shiftTo.equals(shiftFrom) ? "-" + shiftTo : "") + ".xlsx");
	}

	/**
	 * The file name is built from the range, but purchasesByDate comes from the caller and is
	 * filtered by date only on the remote-storage path.
	 */
	public Path makeOrdersReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector, ReportRangeDate range,
			List<PurchaseEntity> purchasesByDate) throws Exception {
		LocalDate dateFrom = range.getBeginDate();
		LocalDate dateTo = range.getEndDate();
		String filename =
				"orders_" + dateFrom.format(DATE_FORMAT.formatter()) + (!dateTo.equals(dateFrom) ? '-' + dateTo.format(DATE_FORMAT.formatter()) : "")
						+ ".xlsx";
		// Remote storage uses the server variant, which ignores fnSelector; otherwise the local
		// variant filters by status and, with local storage, by fiscal drive.
		return cashSettings.isRemoteOrdersStorage() ?
				makeOrdersReportToExcelFromServer(destFolder, range, purchasesByDate, filename) :
				makeOrdersReportToExcel(destFolder, fnSelector, purchasesByDate, filename);
	}

	/**
	 * Writes the alcohol journal for whole days from the first date up to the day after the last,
	 * ordered by time and name, with per-day totals. An empty result throws the no-data exception,
	 * and the read-only transaction is rolled back on every path.
	 */
	public Path makeAlcoJournalToExcel(Path destFolder, ReportRangeDate range) throws Exception {
		StopTimer timer = new StopTimer();
		LocalDate dateFrom = range.getBeginDate();
		LocalDate dateTo = range.getEndDate();
		AlcoJournalReportExcel report = new AlcoJournalReportExcel();
		log.debug("Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		Transaction t = getSession().beginTransaction();
		try {
			@SuppressWarnings("SqlDialectInspection")
			SQLQuery query = getSession().createSQLQuery(
					"SELECT DateCommit, excise_barcode, \"name\", alc_type_code, volume, qnty " +
							" FROM v_alco_journal WHERE dateCommit >= :dateFrom AND dateCommit < :dateTo " +
							" ORDER BY DateCommit, \"name\"");
			// The upper bound is exclusive and starts the day after the last date, so every sale
			// on the last day is included.
			query.setDate("dateFrom", DateConverters.toDate(dateFrom.atStartOfDay()));
			query.setDate("dateTo", DateConverters.toDate(dateTo.plusDays(1).atStartOfDay()));
			log.debug("Query executing: {}", timer.getElapsedTimeAsStringAndRestart());
			if (saveAlcoJournalToExcel(report, query.scroll()) == 0) {
				throw new Exception("Нет данных за\u00a0выбранный период");
			}
			log.debug("Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
			String fileName =
					"alco_" + dateFrom.format(DATE_FORMAT.formatter()) + (!dateTo.equals(dateFrom) ? '-' + dateTo.format(DATE_FORMAT.formatter()) : "")
							+ ".xlsx";
			Path resultFile = report.store(destFolder, fileName);
			log.debug("Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
			return resultFile;
		} finally {
			t.rollback();
		}
	}

	/**
	 * Exports positions of archived waybills whose date lies strictly after the start of the first
	 * day and before the start of the day after the last, one row per position. A waybill dated
	 * exactly at midnight of the first day is left out. No matching waybill throws before any
	 * workbook is made.
	 */
	public Path makeWaybillsToExcel(Path destFolder, Map<String, EgaisWayBill> waybills, ReportRangeDate range) throws Exception {
		LocalDate dateFrom = range.getBeginDate();
		LocalDate dateTo = range.getEndDate();
		List<EgaisWayBill> filteredWaybills = waybills.values().stream().filter(w -> w.isWaybill() && w.isInArchive())
				.filter(w -> w.getDate().isAfter(dateFrom.atStartOfDay())).filter(w -> w.getDate().isBefore(dateTo.plusDays(1).atStartOfDay()))
				.collect(Collectors.toList());
		if (filteredWaybills.isEmpty()) {
			throw new Exception("Нет накладных за\u00a0выбранный период");
		}
		StopTimer timer = new StopTimer();
		WaybillExcelExport export = new WaybillExcelExport();
		log.debug("Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		filteredWaybills
				.forEach(waybill -> waybill.getPositions().values().forEach(position -> export.addRecord(waybill, position)));
		log.debug("Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());

		String fileName =
				"waybills_" + dateFrom.format(DATE_FORMAT.formatter()) + (!dateTo.equals(dateFrom) ? '-' + dateTo.format(DATE_FORMAT.formatter()) : "")
						+ ".xlsx";
		Path resultFile = export.store(destFolder, fileName);
		log.debug("Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
		return resultFile;
	}

	/**
	 * Same date window and row-per-position layout as makeWaybillsToExcel, over archived stock
	 * acts whose act type allows export.
	 */
	public Path makeRestActsToExcel(Path destFolder, Map<String, EgaisRestsAct> restActs, ReportRangeDate range) throws Exception {
		LocalDate dateFrom = range.getBeginDate();
		LocalDate dateTo = range.getEndDate();
		List<EgaisRestsAct> filteredRestActs = restActs.values().stream()
				.filter(EgaisRestsAct::isInArchive)
				.filter(doc -> doc.getActType().isExportAccepted())
				.filter(waybill -> waybill.getDate().isAfter(dateFrom.atStartOfDay())).filter(waybill -> waybill.getDate().isBefore(dateTo.plusDays(1).atStartOfDay()))
				.collect(Collectors.toList());

		if (filteredRestActs.isEmpty()) {
			throw new Exception("Нет документов за\u00a0выбранный период");
		}
		StopTimer timer = new StopTimer();
		RestActsExcelExport export = new RestActsExcelExport();
		log.debug("Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		filteredRestActs.forEach(restAct -> restAct.getPositions().values().forEach(position -> export.addRecord(restAct, position)));
		log.debug("Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());

		String fileName =
				"rest_acts_" + dateFrom.format(DATE_FORMAT.formatter()) + (!dateTo.equals(dateFrom) ? '-' + dateTo.format(DATE_FORMAT.formatter()) : "")
						+ ".xlsx";
		Path resultFile = export.store(destFolder, fileName);
		log.debug("Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
		return resultFile;
	}

	@Override
	public DepartReport makeDepartReport(long shiftNum, String fiscalNum, String eklzNum) {
		return super.makeDepartReport(shiftNum, fiscalNum, eklzNum);
	}

	/**
	 * The goods report of one shift, of one day or of a range of shifts or days (whichever is not
	 * null, in that order), of the fiscal drive fnNumber when it is given.
	 */
	@Override
	public GoodsReport makeGoodsReport(Long shiftNum, LocalDate date, ReportRange<?> range, String fnNumber) {
		// The shift branch binds inclusive bounds with BETWEEN, and a single shift becomes a range
		// of one. Both branches bind values as named parameters rather than putting them into the
		// SQL text.
		GoodsReport report = new GoodsReport();
		Map<String, Object> params = new HashMap<>();
		String sqlFilter;
		if (shiftNum != null || range instanceof ReportRangeLong) {
			long from = shiftNum != null ? shiftNum : (Long) range.getBegin();
			long to = shiftNum != null ? shiftNum : (Long) range.getEnd();
			if (shiftNum != null) {
				report.setShiftNum(shiftNum);
			} else {
				report.setShiftRange((ReportRangeLong) range);
			}
			sqlFilter = "WHERE numshift BETWEEN :from AND :to";
			params.put("from", from);
			params.put("to", to);
		} else {
			// Reached when shiftNum is null and range is not a shift range. With date also null,
			// range has to be a ReportRangeDate, or the cast throws ClassCastException.
			LocalDate from = date != null ? date : ((ReportRangeDate) range).getBeginDate();
			LocalDate to = date != null ? date : ((ReportRangeDate) range).getEndDate();
			if (date != null) {
				report.setDate(date);
			} else {
				report.setDateRange((ReportRangeDate) range);
			}
			// the whole last day is included
			sqlFilter = "WHERE datecommit >= :from AND datecommit < :to";
			params.put("from", java.sql.Timestamp.valueOf(from.atStartOfDay()));
			params.put("to", java.sql.Timestamp.valueOf(to.plusDays(1).atStartOfDay()));
		}
		// A blank drive number applies no drive filter; otherwise only rows of that drive remain.
		if (StringUtils.isNotBlank(fnNumber)) {
			sqlFilter += " AND eklznum = :fn";
			params.put("fn", fnNumber);
		}
		return fillGoodsReport(report, getGoodsReportRecords(sqlFilter, params));
	}

	/**
	 * Single-shift goods report that puts the shift number and the drive number into the SQL text,
	 * and reads it through the overload without named parameters.
	 */
	public GoodsReport makeGoodsReport(long shiftNum, String eklzNum) {
		GoodsReport report = new GoodsReport();
		report.setShiftNum(shiftNum);

		StopTimer timer = new StopTimer();
		String sqlFilter = String.format("WHERE numshift = %s", shiftNum);
		if (StringUtils.isNotBlank(eklzNum)) {
			// одинарные кавычки экранируются, чтобы значение не выходило за пределы строкового литерала SQL
			sqlFilter = sqlFilter + (" AND eklznum = '" + eklzNum.replace("'", "''") + "'");
		}

		List<Object[]> list = getGoodsReportRecords(sqlFilter);
		log.debug("Query executing: {}", timer.getElapsedTimeAsStringAndRestart());
		return fillGoodsReport(report, list);
	}

	/**
	 * One block of lines per cashier, goods by name.
	 */
	private GoodsReport fillGoodsReport(GoodsReport report, List<Object[]> list) {
		// Groups the rows by their cashier column, turns each row into cashier data and sorts each
		// block by goods name. Blocks are added in the grouping map's own order, not sorted by
		// cashier.
		list.stream()
			.collect(Collectors.groupingBy(
				x -> (String) x[0],
				Collectors.mapping(
					GoodsReportCashierData::new,
					Collectors.toList()
				)))
			.entrySet()
			.stream()
			.map(x -> new GoodsReportCashier(x.getKey())
				.setRecord(x.getValue()
					.stream()
					.sorted(Comparator.comparing(GoodsReportCashierData::getGoodsName))
					.collect(Collectors.toList())))
			.forEach(report::addRecords);

		return report;
	}

	/**
	 * Empties the shift and session tables in one transaction. CASCADE also empties every table
	 * with a foreign key to them. A failure is rolled back, rethrown to the outer handler and
	 * logged there, so the caller never sees it.
	 */
	public void deleteAllShifts() {
		try {
			Transaction t = getSession().beginTransaction();
			try {
				SQLQuery query = getSession().createSQLQuery("TRUNCATE ch_shift CASCADE");
				query.executeUpdate();

				query = getSession().createSQLQuery("TRUNCATE ch_session CASCADE");
				query.executeUpdate();
				t.commit();
			} catch (Exception e) {
				t.rollback();
				throw e;
			}
		} catch (Exception e) {
			log.error("Unable to delete old shifts", e);
		}
	}

	/**
	 * Adds journal rows in the order the query returned them. Whenever the day changes, the
	 * previous day's totals by alcohol code and by name are written before the first row of the
	 * new day, and the last day's totals follow the loop. Returns the workbook's record count,
	 * which is zero for an empty result.
	 */
	private int saveAlcoJournalToExcel(AlcoJournalReportExcel report, ScrollableResults data) {
		Map<String, Double> alcCodeTotals = new HashMap<>();
		Map<String, Double> nameTotals = new HashMap<>();
		StopTimer totalTimer = new StopTimer();
		StopTimer timer = new StopTimer();
		LocalDate time = null;
		while (data.next()) {
			AlcoholJournalRecord rec = AlcoholJournalRecord.parse(data.get());
			// The first row fixes the current day, so no totals block comes before it.
			if (time == null) {
				time = rec.time;
			}

			if (!rec.time.equals(time)) {
				time = rec.time;
				writeExcelTotals(report, alcCodeTotals, nameTotals);
				log.debug("  - Add data by {} with totals to Excel document {}", time.format(Pattern.DDMMYYYY_dots.formatter()), timer.getElapsedTimeAsStringAndRestart());
			}
			report.addRow(new Object[]{report.nextRecordIndex(), time, rec.barcode, rec.name,
					StringUtils.trimToEmpty(rec.alcCode), rec.volume, rec.amount.doubleValue()});
			// Rows without a code or a name are added to shared "without code" or "without name"
			// totals, and the others are keyed by their own value. For example two rows with code
			// X and amounts 2 and 1 give X a total of 3.
			String alcCodeTotal = StringUtils.isBlank(rec.alcCode) ? "Итого без кода" : "Итого по коду " + rec.alcCode;
			String nameTotal = StringUtils.isBlank(rec.name) ? "Итого без наименования" : "Итого по наименованию " + rec.name;
			alcCodeTotals.merge(alcCodeTotal, rec.amount.doubleValue(), Double::sum);
			nameTotals.merge(nameTotal, rec.amount.doubleValue(), Double::sum);

		}
		// Without this, the totals of the last day would never be written.
		if (report.getRecordCount() > 0) {
			writeExcelTotals(report, alcCodeTotals, nameTotals);
			log.debug("  - Add data by {} with totals to Excel document {}",
					time != null ? time.format(Pattern.DDMMYYYY_dots.formatter()) : "", timer.getElapsedTimeAsStringAndRestart());
		}
		report.setColumnWidth(1, 60);

		log.debug("- Fill Excel: {}", totalTimer.getElapsedTimeAsString());
		return report.getRecordCount();
	}

	/**
	 * Writes the totals by code, then by name, then the overall quantity. Every row adds its
	 * amount to exactly one name total, so the sum of the name totals equals the day's total
	 * amount.
	 */
	private void writeExcelTotals(AlcoJournalReportExcel report, Map<String, Double> alcCodeTotals, Map<String, Double> nameTotals) {
		report.addPartialSum(alcCodeTotals);
		report.addPartialSum(nameTotals);
		report.addPartialSum("Итого по количеству (штук)", nameTotals.values().stream().mapToDouble(e -> e).sum());
		// Clearing both maps after they are written starts the next day's totals from zero.
		alcCodeTotals.clear();
		nameTotals.clear();
	}

	/**
	 * Exports each shift in the inclusive range, in turn, into the same file. With
	 * export-from-current-drive set, only shifts of the drive the fiscal printer reports are used.
	 * A null bound writes nothing, and any exception is logged, leaving the shifts already written
	 * in the file.
	 */
	private void makeShiftReport(SaleReport reportFile, Long shiftFrom, Long shiftTo) {
		if (shiftFrom == null || shiftTo == null) return;
		try {
			for (ShiftEntity shift : getShifts(shiftFrom, shiftTo, erpSettings.isExportFromCurrentFn() ? fp.getInfo().getFnNumber() : null))
				makeReport(reportFile, shift);
		} catch (Exception e) {
			log.error("Error on make shift report", e);
		}
	}

	/**
	 * Selects shifts whose number lies within both bounds inclusive, and also matching fnNumber
	 * when it is not null. The read-only transaction is rolled back in finally.
	 */
	private List<ShiftEntity> getShifts(Long shiftFrom, Long shiftTo, String fnNumber) {
		EntityManager em = startEMTransaction();
		try {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<ShiftEntity> cq = cb.createQuery(ShiftEntity.class);
			Root<ShiftEntity> lastShift = cq.from(ShiftEntity.class);
			cq.where(fnNumber == null
					? cb.and(
							cb.ge(lastShift.get("numShift"), shiftFrom),
							cb.le(lastShift.get("numShift"), shiftTo)
					)
					: cb.and(
							cb.ge(lastShift.get("numShift"), shiftFrom),
							cb.le(lastShift.get("numShift"), shiftTo),
							cb.equal(lastShift.get("eklzNum"), fnNumber)
					)
			);
			return em.createQuery(cq).getResultList();
		} finally {
			rollbackEMTransaction(em);
		}
	}

	/**
	 * Writes every document committed between the two moments, both included, in commit order, and
	 * rolls the read-only transaction back in finally.
	 */
	private void makeShiftReport(SaleReport reportFile, LocalDateTime dateFrom, LocalDateTime dateTo) throws IOException {
		Transaction t = getSession().beginTransaction();
		try {
			Criteria criteria = getSession().createCriteria(DocumentEntity.class)
					.setFetchMode("inventories", FetchMode.SELECT)
					.setFetchMode("paymentsTypes", FetchMode.SELECT)
					.add(Restrictions.ge("dateCommit", DateConverters.toDate(dateFrom)))
					.add(Restrictions.le("dateCommit", DateConverters.toDate(dateTo)))
					.addOrder(Order.asc("dateCommit"));
			ScrollableResults results = criteria.scroll();
			wrapDocumentEntities(reportFile, results);
		} finally {
			t.rollback();
		}
	}

	/**
	 * Returns the closed shift with the highest id, or null when no shift has a close time.
	 */
	public ShiftEntity getLastClosedShift() {
		EntityManager em = startEMTransaction();
		try {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<ShiftEntity> cq = cb.createQuery(ShiftEntity.class);
			Root<ShiftEntity> lastShift = cq.from(ShiftEntity.class);
			cq.where(cb.isNotNull(lastShift.get("shiftClose")));
			cq.orderBy(cb.desc(lastShift.get("id")));

			List<ShiftEntity> list = em.createQuery(cq).setMaxResults(1).getResultList();
			if (list.isEmpty()) return null;
			return list.get(0);
		} finally {
			rollbackEMTransaction(em);
		}
	}

	/**
	 * Returns null when the data access object reports no purchase id; otherwise the purchase is
	 * loaded by that id.
	 */
	public PurchaseEntity searchLastCheque() {
		Long id = documentDAO.getLastPurchaseId();
		return id == null ? null : getPurchaseByID(id);
	}
}
