/*
 * Exports cash-register data in two forms: line-based transaction reports for an external system,
 * and Excel workbooks. A report is triggered either by a direct call or by a request flag file,
 * and covers one shift, a range of shifts or a period. For each report, initTransactionID loads
 * the next value of a database sequence into BaseTransaction before any transaction line is built.
 * updateTransactionID writes the advanced counter back after publishing. Matching DocumentEntity
 * rows are scrolled in commit order, and wrapDocumentEntities turns each one into CRLF-terminated
 * transaction lines, which are flushed to the SaleReport in batches. Read-only queries run inside
 * a transaction that is rolled back afterwards.
 */
package ru.vallera.pos.check.service.start;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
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

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.apache.commons.collections4.CollectionUtils;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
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
import ru.vallera.pos.check.service.start.filereports.transactions.WaybillPositionTransaction;
import ru.vallera.pos.check.service.start.filereports.transactions.ZReportTransaction;
import ru.vallera.pos.datasource.HibernateFactory;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Position;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Purchase;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.ReportFileEventListener;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

/**
 * Старт кассовых чеков
 */
@Service("document")
public class StartCheckServiceImpl extends CheckServiceImpl implements ReportFileEventListener {

	private static final Logger log = LoggerFactory.getLogger(StartCheckServiceImpl.class);

	/**
	 * How long waitReportFlagComplete keeps re-reading the flag file for a complete request before
	 * it gives up with a SaleReportException.
	 */
	private static final Duration REPORT_FLAG_TIMEOUT = Duration.ofSeconds(5);
	/**
	 * Date pattern used only to build the dates in Excel file names.
	 */
	private static final Pattern  DATE_FORMAT         = Pattern.YYYYMMDD;

	private final DocumentDAO documentDAO;
	private final ExchangeManager exchangeManager;
	private final StartLoyalService loyalty;
	private final CashScriptService cashScript;
	/**
	 * Assigned in start(), so it is null until the container runs start(); wrapPurchase reads the
	 * article-reporting flag from it.
	 */
	private ERPSettings erpSettings;

	/**
	 * Fetched when the object is constructed; wrapDocumentEntities reads the tare-opening flag
	 * from it, and makeWaybillForExternalSystem records the last waybill export time in it.
	 */
	private final ERPSettings settings = SettingsManager.getSettings(ERPSettings.class);
	
	public StartCheckServiceImpl( DocumentDAO documentDAO, ExchangeManager exchangeManager, HibernateFactory hibernateFactory,
			StartLoyalService loyalty, CashScriptService cashScript ) {
		super( hibernateFactory );
		this.documentDAO = documentDAO;
		this.exchangeManager = exchangeManager;
		this.loyalty = loyalty;
		this.cashScript = cashScript;
	}

	/**
	 * Runs after construction. It must finish before any sale report is built, because
	 * wrapPurchase uses erpSettings. It also registers this instance as the CheckService in
	 * BundleManager.
	 */
	@Override
	@PostConstruct
	public void start() {
		super.start();
		this.erpSettings = SettingsManager.getSettings(ERPSettings.class);
		BundleManager.add(CheckService.class, this);
	}

	/**
	 * Reads nextval of the export sequence in its own committed transaction and stores it as the
	 * static starting ID in BaseTransaction, so every transaction object created afterwards
	 * numbers itself from there. The cast expects the native query to return a BigInteger.
	 */
	private void initTransactionID() {
		Session session = getSession();
		Transaction tx = session.beginTransaction();
		Query query = session.createSQLQuery("SELECT nextval( 'start_export_transaction_id' ) ");
		long tid = ((BigInteger) query.uniqueResult()).longValue();
		log.info( "nextval(start_export_transaction_id) is {}", tid );
		BaseTransaction.setTID(tid);
		tx.commit();
	}

	/**
	 * Writes the current BaseTransaction counter back into the sequence. Because the is_called
	 * argument is false, PostgreSQL's next nextval returns exactly this value. For example, if the
	 * counter stands at 120, the next report starts at 120.
	 */
	private void updateTransactionID() {
		Session session = getSession();
		Transaction tx = session.beginTransaction();
		Query query = session.createSQLQuery("SELECT setval('start_export_transaction_id', " + BaseTransaction.getTID() + ", false) ");
		long tid = ((BigInteger) query.uniqueResult()).longValue();
		log.info( "setval(start_export_transaction_id) to {}", tid );
		tx.commit();
	}

	/**
	 * When reportShiftNumber is null, the current shift is reported. If SaleReport creation or
	 * publishing throws SaleReportException, updateTransactionID is skipped, so the sequence keeps
	 * the value it was given by nextval.
	 */
	public void makeShiftReportForExternalSystem( ReportShiftEntity reportShiftNumber ) {
		try {
			initTransactionID();
			SaleReport saleReport = SaleReport.makeReport(getCashNumber(), exchangeManager.getReportFilePath());
			makeShiftReport( saleReport, getShiftForReport( reportShiftNumber ) );
			saleReport.publish( cashScript );
	        updateTransactionID();
		} catch (SaleReportException e) {
			log.error("Unable to prepare shift report", e);
		}
	}

	/**
	 * Builds the whole waybill in memory as an open line, one line per position and a close line,
	 * then writes it to root resolved with the waybill's file name, overwriting any existing file.
	 * The shift number comes from the current shift, falling back to the last closed one, so at
	 * least one shift must exist.
	 */
	public Path makeWaybillForExternalSystem( Path root, EgaisWayBill wayBill ) throws Exception {
		StringBuilder sb = new StringBuilder();
		long cashNumber = getCashNumber();
		Long numShift = (getCurrentShift() != null ? getCurrentShift() : getLastClosedShift()).getNumShift();
		sb.append(new OpenWaybillTransaction(cashNumber, numShift, wayBill)).append("\r\n");
		wayBill.getPositions().values().forEach(position ->
			sb.append(new WaybillPositionTransaction(cashNumber, numShift, wayBill, position)).append("\r\n")
		);
		sb.append(new CloseWaybillTransaction(cashNumber, numShift, wayBill)).append("\r\n");
		try {
			Path result = root.resolve( wayBill.getFileNameFor1C() );
			SaleReport report = SaleReport.makeReportWithOverWrite( cashNumber, result );
			report.writeTo( sb.toString() );
			report.publish( cashScript );
			// Recorded only after writing and publishing succeed, because any exception before
			// this point jumps to the catch block.
			settings.setLastWaybillExport1C( Now.localDateTime() );
			return result;
		} catch (Exception e) {
			log.error("Unable to save EGAIS Waybill for 1C", e);
			throw e;
		}
	}

	/**
	 * A null shift only logs a warning. An IOException is logged and not propagated, so the caller
	 * goes on to publish whatever was written before the failure.
	 */
	private void makeShiftReport( SaleReport reportFile, ShiftEntity shift ) {
		if (shift == null) {
			log.warn("No shift for report");
			return;
		}
		try {
			makeReport( reportFile, shift );
		} catch (IOException e) {
			log.error("", e);
		}
	}

	/**
	 * An explicit report entry takes precedence; otherwise the currently open shift is used, which
	 * may itself be null.
	 */
	private ShiftEntity getShiftForReport(ReportShiftEntity reportShiftNumber) {
		if (reportShiftNumber != null) {
			return reportShiftNumber.getShift();
		} else {
			return getCurrentShift();
		}
	}

	/**
	 * The Criteria query is on DocumentEntity, so the scroll returns all its subtypes (purchases,
	 * cash introductions and withdrawals, shift reports) in commit-time order. The two collections
	 * are loaded by separate selects rather than joined into the scrolled rows. The transaction is
	 * only used for reading and is rolled back once the rows are written.
	 */
	private void makeReport( SaleReport reportFile, ShiftEntity shift ) throws IOException {
		Transaction t = getSession().beginTransaction();
		Criteria criteria = getSession().createCriteria( DocumentEntity.class )
			.setFetchMode( "inventories", FetchMode.SELECT )
			.setFetchMode( "paymentsTypes", FetchMode.SELECT )
			.add( Restrictions.eq( "shift.id", shift.getId() ) )
			.addOrder( Order.asc( "dateCommit" ) );
		ScrollableResults results = criteria.scroll();
		wrapDocumentEntities( reportFile, results );
		t.rollback();
	}

	/**
	 * A null result set writes nothing. Document types not handled below, and shift reports that
	 * are neither open nor close, add no lines. Because iteration starts at 0, the buffer is
	 * flushed after the first document, then after every further 1000. For 2500 documents, the
	 * flushes happen at iterations 0, 1000 and 2000, and the final block writes the last 499.
	 */
	private void wrapDocumentEntities( SaleReport reportFile, ScrollableResults results ) throws IOException {
		if (results == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// INFLOW purchases are always exported; tare-opening purchases are added only when the ERP
		// setting enables them.
		Set<PurchaseType> allowPurchaseTypes = new HashSet<>();
		allowPurchaseTypes.add( PurchaseType.INFLOW );
		if (settings.isTareOpeningInSaleReport()) {
			allowPurchaseTypes.add( PurchaseType.TARE_OPENING );
		}
		int iteration = 0;
		while (results.next()) {
			Object result = results.get( 0 );
			if (result instanceof PurchaseEntity) {
				wrapPurchase( (PurchaseEntity) result, sb, allowPurchaseTypes );
			} else if (result instanceof IntroductionEntity) {
				sb.append(new MoneyDocumentTransaction( (IntroductionEntity) result )).append("\r\n");
			} else if (result instanceof WithdrawalEntity) {
				sb.append(new MoneyDocumentTransaction( (WithdrawalEntity) result )).append("\r\n");
			} else if (result instanceof ReportShiftEntity) {
				ReportShiftEntity reportShift = (ReportShiftEntity) result;
				if (reportShift.getReportShiftType() == ReportShiftType.OPEN_SHIFT) {
					sb.append(new OpenShiftReportTransaction( reportShift)).append("\r\n");
				} else if (reportShift.getReportShiftType() == ReportShiftType.CLOSE_SHIFT) {
					// A closed shift produces two lines, the Z-report line followed by the
					// close-shift line.
					sb.append(new ZReportTransaction( reportShift)).append("\r\n")
							.append(new CloseShiftReportTransaction( reportShift)).append("\r\n");
				}
			}
			if (iteration % 1000 == 0) {
				reportFile.writeTo( sb.toString() );
				sb.setLength( 0 );
			}
			++iteration;
		}
		if (sb.length() > 0) {
			reportFile.writeTo( sb.toString() );
		}
	}

	/**
	 * Skips any purchase that is not Registered or whose type is not in allowPurchaseTypes. The
	 * lines come out in fixed order: open, then each position followed by its discount lines, then
	 * payments, then document-level discounts, then close. With no loyalty service, or no discount
	 * report, no discount lines are written.
	 */
	private void wrapPurchase( PurchaseEntity purchase, StringBuilder sb, Set<PurchaseType> allowPurchaseTypes ) {
		if (purchase.getCheckStatus() != CheckStatus.Registered || !allowPurchaseTypes.contains( purchase.getPurchaseType() )) {
			return;
		}
		sb.append(new OpenDocumentTransaction( purchase )).append("\r\n");
		List<AdvertisingAction4Position> positionActions = null;
		List<AdvertisingAction4Purchase> purchaseActions = null;
		if (loyalty != null) {
			DiscountsReport dReport = loyalty.getDiscountsReportForPurchase( purchase );
			if (dReport != null) {
				positionActions = dReport.getPositionActions();
				purchaseActions = dReport.getPurchaseActions();
			}
		}

		for (PositionEntity position : purchase.getPositions()) {
			sb.append(new PositionTransaction( purchase, position, erpSettings.isArticleAlwaysReport() )).append("\r\n");
			wrapPositionActions(sb, purchase, positionActions, position);
		}

		wrapPayments(sb, purchase);
		wrapDocumentActions(sb, purchase, purchaseActions);

		sb.append(new CloseDocumentTransaction( purchase )).append("\r\n");
	}

	/**
	 * Cash payments are grouped under key "1" and all other payments under "2", and each group's
	 * end sums are added up. For example, cash payments of 500 and 300 plus a card payment of 200
	 * give "1"=800 and "2"=200, so two payment lines are written. A purchase without payments gets
	 * none. The order of the two lines follows the HashMap produced by groupingBy.
	 */
	private void wrapPayments(StringBuilder sb, PurchaseEntity purchase ) {
		Map<String, Long> summ = purchase.getPayments().stream().collect( Collectors.groupingBy( p -> p instanceof CashPaymentEntity? "1" : "2", Collectors.summingLong( PaymentEntity::getEndSumPay ) ) );
		summ.entrySet().forEach( entry -> sb.append(new PaymentTransaction( purchase, entry )).append("\r\n") );
	}

	/**
	 * Writes one document discount line per purchase-level action; a null or empty list writes
	 * nothing.
	 */
	private void wrapDocumentActions(StringBuilder sb, PurchaseEntity purchase, List<AdvertisingAction4Purchase> purchaseActions) {
		if (CollectionUtils.isNotEmpty( purchaseActions )) {
			for (AdvertisingAction4Purchase purchaseAction : purchaseActions) {
				sb.append(new DocumentDiscountTransaction( purchase, purchaseAction )).append("\r\n");
			}
		}
	}

	/**
	 * Scans the whole action list for each position and writes a discount line for every action
	 * whose position number equals this position's number, so one position can receive several
	 * discount lines.
	 */
	private void wrapPositionActions(StringBuilder sb, PurchaseEntity purchase, List<AdvertisingAction4Position> positionActions, PositionEntity position) {
		if (CollectionUtils.isNotEmpty( positionActions )) {
			for (AdvertisingAction4Position positionAction : positionActions) {
				if (positionAction.getPositionNumber() == position.getNumber()) {
					sb.append(new PositionDiscountTransaction( purchase, position, positionAction )).append("\r\n");
				}
			}
		}
	}

	/**
	 * Reads the flag file in the cp1251 charset. Any failure, such as the file still being written
	 * or locked, is logged and returns an empty list, so the caller simply polls again.
	 */
	private static List<String> getListFromFile(File file) {
		try {
			return Files.readAllLines( file.toPath(), Charset.forName( "cp1251" ) );
		} catch (Exception e) {
			log.error("Error on read file {}", file.toPath(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Each pass re-reads the whole file and feeds every line to the same handler. Only the result
	 * for the last line counts, because each line overwrites handle. While that result is null,
	 * the loop sleeps 100 ms and retries. The timer is checked only after an unsuccessful pass, so
	 * the request fails about 5 seconds after polling starts. A request that parses but carries
	 * UNKNOWN_COMMAND is rejected too.
	 */
	private SalesReportRequest waitReportFlagComplete( File reportFlagFile ) throws Exception {
		Timer timer = Timer.of( REPORT_FLAG_TIMEOUT );
		SalesReportRequest handle = null;
		SalesFlagFileHandler handler = new SalesFlagFileHandler();
		do {
			for (String salesFlagFileLine : getListFromFile( reportFlagFile )) {
				handle = handler.handle( salesFlagFileLine );
			}
			if (handle == null) {
				if (timer.isExpired())
					throw new SaleReportException("Report flag complete timeout expired");
				ThreadUtils.sleep( 100 );
			}
		} while (handle == null);
		if (handle.getCommand() == AtolSalesFlagCommand.UNKNOWN_COMMAND) {
			throw new SaleReportException("Report flag has unknown command");
		}
		return handle;
	}

	/**
	 * Waits for a complete request, reserves transaction IDs, overwrites the target file with the
	 * requested report, publishes it and stores the advanced counter back. Any exception is only
	 * logged, and updateTransactionID is then skipped. The finally block deletes the flag file
	 * whether or not the report succeeded.
	 */
	@Override
	public void eventReportFlagFileCreated( File reportFlagFile, Path pathToSaveReportFile, ReportFileCallback reportFileCallback ) {
		try {
			log.info("Receiving sales flag file");
			SalesReportRequest reportRequest = waitReportFlagComplete( reportFlagFile );
			log.info( reportRequest.toString() );
			initTransactionID();
			SaleReport saleReport = SaleReport.makeReportWithOverWrite( getCashNumber(), pathToSaveReportFile );
			makeReportByCommand( saleReport, reportRequest );
			saleReport.publish( cashScript );
	        updateTransactionID();
		} catch (Exception e) {
			log.error("Error on handling sales flag file", e);
		} finally {
			reportFileCallback.deleteFileFlag();
		}
	}

	/**
	 * Each command chooses which documents go into the file. The shift and date ranges must both
	 * be present, or an IllegalArgumentException aborts the report before anything is written.
	 * CS_DELETE_ALL_SHIFTS writes no documents, so the caller publishes an empty file. Any other
	 * command throws.
	 */
	private void makeReportByCommand( SaleReport reportFile, SalesReportRequest reportRequest ) throws IOException, SaleReportException {
		switch (reportRequest.getCommand()) {
			// Отчет для указанной смены или диапазона смен
			case TRANSACTIONSBYSESSIONSRANGE:
				if (reportRequest.getShiftFrom() == null || reportRequest.getShiftTo() == null) {
					throw new IllegalArgumentException("Shift from or shift to is null in sales flag");
				}
				makeShiftReport( reportFile, reportRequest.getShiftFrom(), reportRequest.getShiftTo() );
				break;
			// Отчет за указанный диапазон дат
			case TRANSACTIONSBYDATERANGE:
			case TRANSACTIONSBYDATETIMERANGE:
				if (reportRequest.getDateFrom() == null || reportRequest.getDateTo() == null) {
					throw new IllegalArgumentException("Shift from or shift to is null in sales flag");
				}
				makeShiftReport( reportFile, reportRequest.getDateFrom(), reportRequest.getDateTo() );
				break;
			// Отчет по текущей смене
			case CURSESSIONTRANSACTIONS:
				makeShiftReport( reportFile, getCurrentShift() );
				break;
			// Отчет по последней закрытой смене
			case LASTSESSIONTRANSACTIONS:
				makeShiftReport( reportFile, getLastClosedShift() );
				break;
			// Удалить все, кроме текущей
			case CS_DELETE_ALL_SHIFTS:
				deleteClosedShifts();
				break;
			default:
				throw new SaleReportException("Can't make report for command " + reportRequest.getCommand());
		}
	}

	/**
	 * Collects the ids of every shift except the current one (every shift when none is open) and
	 * passes them to deleteShifts in one transaction. An exception inside that transaction is
	 * rolled back and not logged; only a failure outside it, such as when reading the current
	 * shift, reaches the log.
	 */
	private void deleteClosedShifts() {
		try {
			ShiftEntity currentShift = getCurrentShift();
			Transaction t = getSession().beginTransaction();
			try {
				Criteria criteria = getSession().createCriteria( ShiftEntity.class );
				if (currentShift != null) {
					criteria.add( Restrictions.ne( "id", currentShift.getId() ) );
				}
				criteria.setProjection( Projections.id() );
				List list = criteria.list();
				if (CollectionUtils.isNotEmpty( list )) {
					deleteShifts( list );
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
	 * Queries v_sale_report with the given WHERE clause, then collects the distinct eklznum values
	 * (null becomes ""). They are sorted, and the LinkedHashSet keeps that sorted order while
	 * dropping duplicates. fnSelector picks one value; a null choice cancels and returns null.
	 * Only rows with the chosen value are parsed into the workbook. Both an empty query and an
	 * empty selection throw an exception with a user-facing message. The read transaction is
	 * always rolled back.
	 */
	private Path makeSaleReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector,
	                                   String sqlFilter, Supplier<String> filenameProducer) throws Exception {
		StopTimer timer = new StopTimer();
		SaleReportExcel report = new SaleReportExcel();
		log.debug( "Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		Transaction t = getSession().beginTransaction();
		try {
			SQLQuery query = getSession().createSQLQuery("SELECT dateCommit, eklznum, numshift, numberfield, barcode, product_name, group_name, qnty, pos_sum, check_sum, bank_pay, barter_pay, pre_pay, post_pay, alc_code, alcoholic_content, volume, card_number, tax, tax_mode FROM v_sale_report " + sqlFilter);
			List<Object[]> list = query.list();
			log.debug( "Query executing: {}", timer.getElapsedTimeAsStringAndRestart());
			LinkedHashSet<String> fnList = list.stream().map( record -> getFnNumber( record[1] ) )
					.sorted().collect( Collectors.toCollection( LinkedHashSet::new ) );
			if (fnList.isEmpty()) {
				throw new Exception("Нет данных за\u00a0выбранный период");
			}
			String selected = fnSelector.apply( fnList );
			if (selected == null) {
				return null;
			}
			list.stream().filter( record -> StringUtils.equals( getFnNumber( record[1] ), selected ) )
					.map( SaleReportRecord::parse )
					.forEach( report::addSaleReportRecord );
			if (report.getRecordCount() == 0) {
				throw new Exception("Нет данных за\u00a0выбранный период");
			}
			log.debug( "Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
			Path resultFile = report.store( destFolder, filenameProducer.get() );
			log.debug( "Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
			return resultFile;
		} finally {
			t.rollback();
		}
	}

	/**
	 * Keeps purchases marked for deferral, deferred or deleted, sorted by creation date, and lets
	 * fnSelector choose one of their distinct trimmed eklzNum values; null cancels. A purchase can
	 * add up to two rows: its sale purchase paired with itself, and itself alone when it is
	 * deferred, or deleted with at least one refund.
	 */
	private Path makeOrdersReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector,
	                                     List<PurchaseEntity> purchases, Supplier<String> filenameProducer) throws Exception {
		StopTimer timer = new StopTimer();
		OrderReportExcel report = new OrderReportExcel();
		log.debug( "Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		purchases = purchases.stream()
				.filter( p -> p.isForDeferred() || p.isDeferred() || p.isDeleted() )
				.sorted( Comparator.comparing( DocumentEntity::getDateCreate ) )
				.collect( Collectors.toList() );
		LinkedHashSet<String> fnList = purchases.stream()
				.map( p -> StringUtils.trimToEmpty( p.getShift().getEklzNum() ) )
				.sorted().collect( Collectors.toCollection( LinkedHashSet::new ) );
		if (fnList.isEmpty()) {
			throw new Exception("Нет данных за\u00a0выбранный период");
		}
		String selected = fnSelector.apply( fnList );
		if (selected == null) {
			return null;
		}
		purchases = purchases.stream()
				.filter( record -> selected.equals( StringUtils.trimToEmpty( record.getShift().getEklzNum() ) ) )
				.collect( Collectors.toList() );
		if (purchases.isEmpty()) {
			throw new Exception("Нет данных за\u00a0выбранный период");
		}
		for (PurchaseEntity purchase : purchases) {
			if (purchase.getSalePurchase() != null) {
				report.addOrderReportRecord( OrderReportRecord.parse( purchase.getSalePurchase(), purchase ) );
			}
			if (purchase.isDeferred() || (purchase.isDeleted() && !purchase.getRefundPurchases().isEmpty()) ) {
				report.addOrderReportRecord( OrderReportRecord.parse( purchase, null ) );
			}
		}
		log.debug( "Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		Path resultFile = report.store( destFolder, filenameProducer.get() );
		log.debug( "Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
		return resultFile;
	}

	/**
	 * Null maps to "", so rows without a value still group under one selectable entry.
	 */
	private String getFnNumber(Object value) {
		return (value != null) ? value.toString() : "";
	}

	/**
	 * Both shift bounds are inclusive. The file name shows the range only when the bounds differ:
	 * shifts 12 to 15 give sales_12-15.xlsx, and 12 to 12 gives sales_12.xlsx.
	 */
	public Path makeSaleReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector,
	                                        Long shiftFrom, Long shiftTo) throws Exception {
		return makeSaleReportToExcel(destFolder, fnSelector,
				String.format("WHERE numshift >= %s AND numshift <= %s", shiftFrom, shiftTo),
				() -> "sales_" + shiftFrom + (!shiftTo.equals( shiftFrom )? ("-" + shiftTo) : "") + ".xlsx");
	}

	/**
	 * Both bounds are strict. A row must be committed after midnight at the start of dateFrom and
	 * before midnight at the start of the day after dateTo. With dateFrom equal to dateTo, this
	 * covers that single day except a commit stamped exactly at its first instant.
	 */
	public Path makeSaleReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector,
	                                        LocalDate dateFrom, LocalDate dateTo) throws Exception {
		return makeSaleReportToExcel(destFolder, fnSelector,
				String.format("WHERE dateCommit > '%s' AND dateCommit < '%s'",
						dateFrom.atStartOfDay().format( Pattern.YYYYMMDD_dash.formatter() ),
						dateTo.plusDays(1).atStartOfDay().format( Pattern.YYYYMMDD_dash.formatter() ) ),
				() -> "sales_" + dateFrom.format( DATE_FORMAT.formatter() ) + (!dateTo.equals( dateFrom )? ("-" + dateTo.format( DATE_FORMAT.formatter() )) : "") + ".xlsx");
	}

	/**
	 * Loads purchases of the shift range through the inherited lookup; the name follows the same
	 * single-or-range rule as the sales report, with an orders_ prefix.
	 */
	public Path makeOrdersReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector,
	                                          Long shiftFrom, Long shiftTo) throws Exception {
		List<PurchaseEntity> purchases = getPurchasesByShiftNum( shiftFrom, shiftTo );
		return makeOrdersReportToExcel(destFolder, fnSelector, purchases,
				() -> "orders_" + shiftFrom + (!shiftTo.equals( shiftFrom )? ("-" + shiftTo) : "") + ".xlsx");
	}

	/**
	 * Purchases are selected by creation date through the inherited lookup, not by commit date as
	 * in the sales report.
	 */
	public Path makeOrdersReportToExcel(Path destFolder, Function<Collection<String>, String> fnSelector,
	                                          LocalDate dateFrom, LocalDate dateTo) throws Exception {
		List<PurchaseEntity> purchases = getPurchasesByDateCreate( dateFrom, dateTo );
		return makeOrdersReportToExcel(destFolder, fnSelector, purchases,
				() -> "orders_" + dateFrom.format( DATE_FORMAT.formatter() ) + (!dateTo.equals( dateFrom )? ("-" + dateTo.format( DATE_FORMAT.formatter() )) : "") + ".xlsx");
	}

	// Журнал алкогольной продукции за указанный период с разбиением по дням
	public Path makeAlcoJournalToExcel(Path destFolder, LocalDate dateFrom, LocalDate dateTo) throws Exception {
		// Uses a half-open range, from the start of dateFrom inclusive to the start of the day
		// after dateTo exclusive, bound as parameters. Rows are ordered by commit time and then by
		// name, which saveAlcoJournalToExcel relies on to close one day's block before the next
		// begins. A journal with no records throws the no-data exception.
		StopTimer timer = new StopTimer();
		AlcoJournalReportExcel report = new AlcoJournalReportExcel();
		log.debug( "Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		Transaction t = getSession().beginTransaction();
		try {
			SQLQuery query = getSession().createSQLQuery(
						"SELECT DateCommit, excise_barcode, \"name\", alc_type_code, volume, qnty " +
								" FROM v_alco_journal " +
								"WHERE dateCommit >= :dateFrom AND dateCommit < :dateTo " +
								" ORDER BY DateCommit, \"name\"");

			query.setParameter("dateFrom", DateConverters.toDate( dateFrom.atStartOfDay() ));
			query.setParameter("dateTo", DateConverters.toDate( dateTo.plusDays( 1 ).atStartOfDay() ));

			log.debug( "Query executing: {}", timer.getElapsedTimeAsStringAndRestart());
			if (saveAlcoJournalToExcel( report, query.scroll() ) == 0) {
				throw new Exception("Нет данных за\u00a0выбранный период");
			}
			log.debug( "Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
			String fileName = "alco_" + dateFrom.format( DATE_FORMAT.formatter() ) + (!dateTo.equals( dateFrom )? ("-" + dateTo.format( DATE_FORMAT.formatter() )) : "") + ".xlsx";
			Path resultFile = report.store( destFolder, fileName );
			log.debug( "Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
			return resultFile;
		} finally {
			t.rollback();
		}
	}

	/**
	 * Keeps only archived documents that are waybills, dated strictly after the start of dateFrom
	 * and before the start of the day after dateTo. Each position of each kept waybill becomes one
	 * row. An empty selection throws before any workbook is created.
	 */
	public Path makeWaybillsToExcel(Path destFolder, Map<String, EgaisWayBill> waybills, LocalDate dateFrom, LocalDate dateTo) throws Exception {
		List<EgaisWayBill> filteredWaybills = waybills.values().stream()
				.filter( w -> w.isWaybill() && w.isInArchive() )
				.filter( w -> w.getDate().isAfter( dateFrom.atStartOfDay() ) )
				.filter( w -> w.getDate().isBefore( dateTo.plusDays( 1 ).atStartOfDay() ) )
				.collect( Collectors.toList() );

		if (filteredWaybills.isEmpty()) {
			throw new Exception("Нет накладных за\u00a0выбранный период");
		}
		StopTimer timer = new StopTimer();
		WaybillExcelExport export = new WaybillExcelExport();
		log.debug( "Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		filteredWaybills.forEach( waybill -> waybill.getPositions().values().forEach(
				position -> export.addRecord( waybill, position )
		) );
		log.debug( "Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		String fileName = "waybills_" + dateFrom.format( DATE_FORMAT.formatter() ) + (!dateTo.equals( dateFrom )? ("-" + dateTo.format( DATE_FORMAT.formatter() )) : "") + ".xlsx";
		Path resultFile = export.store( destFolder, fileName );
		log.debug( "Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
		return resultFile;
	}

	/**
	 * Same filtering as the waybill export, with an extra condition that the act type must allow
	 * export; each position of each kept act becomes one row.
	 */
	public Path makeRestActsToExcel(Path destFolder, Map<String, EgaisRestsAct> restActs, LocalDate dateFrom, LocalDate dateTo) throws Exception {
		List<EgaisRestsAct> filteredRestActs = restActs.values().stream()
				.filter( EgaisRestsAct::isInArchive )
				.filter( doc -> doc.getActType().isExportAccepted() )
				.filter( waybill -> waybill.getDate().isAfter( dateFrom.atStartOfDay() ) )
				.filter( waybill -> waybill.getDate().isBefore( dateTo.plusDays( 1 ).atStartOfDay() ) )
				.collect( Collectors.toList() );

		if (filteredRestActs.isEmpty()) {
			throw new Exception("Нет документов за\u00a0выбранный период");
		}
		StopTimer timer = new StopTimer();
		RestActsExcelExport export = new RestActsExcelExport();
		log.debug( "Create Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		filteredRestActs.forEach( restAct -> restAct.getPositions().values().forEach(
				position -> export.addRecord( restAct, position )
		) );
		log.debug( "Fill Excel document: {}", timer.getElapsedTimeAsStringAndRestart());
		String fileName = "rest_acts_" + dateFrom.format( DATE_FORMAT.formatter() ) + (!dateTo.equals( dateFrom )? ("-" + dateTo.format( DATE_FORMAT.formatter() )) : "") + ".xlsx";
		Path resultFile = export.store( destFolder, fileName );
		log.debug( "Store Excel document to {}: {}", resultFile, timer.getElapsedTimeAsStringAndRestart());
		return resultFile;
	}

	/**
	 * Delegates unchanged to the inherited implementation.
	 */
	@Override
	public DepartReport makeDepartReport(long shiftNum, String fiscalNum, String eklzNum) {
		return super.makeDepartReport(shiftNum, fiscalNum, eklzNum);
	}

	/**
	 * TRUNCATE with CASCADE also empties every table that references these two through foreign
	 * keys, so all shift-related data is removed, including the current shift. A failure is rolled
	 * back and rethrown to the outer catch, which only logs it, so the caller is not told.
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
	 * Rows arrive ordered by day. When a row's day differs from the previous one, the previous
	 * day's totals are written before the new row, so each day ends with its own total block, and
	 * the last day's block is written after the loop. For example, rows with code A of 2 and 3 and
	 * code B of 1 on one day give code totals A=5 and B=1, with a piece total of 6. Blank codes or
	 * names are pooled under one shared label. The return value is the report's record count,
	 * which the caller treats as no data when it is 0.
	 */
	private int saveAlcoJournalToExcel(AlcoJournalReportExcel report, ScrollableResults data) {
		Map<String, Double> alcCodeTotals = new HashMap<>(), nameTotals = new HashMap<>();
		final StopTimer totalTimer = new StopTimer();
		final StopTimer timer = new StopTimer();
		LocalDate time = null;
		while (data.next()) {
			AlcoholJournalRecord rec = AlcoholJournalRecord.parse( data.get() );
			if (time == null) {
				time = rec.time;
			}
			if (!rec.time.equals( time )) {
				time = rec.time;
				writeExcelTotals(report, alcCodeTotals, nameTotals);
				log.debug("  - Add data by {} with totals to Excel document {}", time.format( Pattern.DDMMYYYY_dots.formatter() ), timer.getElapsedTimeAsStringAndRestart());
			}
			report.addRow(new Object[]{ report.nextRecordIndex(), time, rec.barcode, rec.name, StringUtils.trimToEmpty( rec.alcCode ), rec.volume, rec.amount.doubleValue() });
			String alcCodeTotal = StringUtils.isBlank(rec.alcCode) ? "Итого без кода" : "Итого по коду " + rec.alcCode;
			String nameTotal = StringUtils.isBlank(rec.name) ? "Итого без наименования" : "Итого по наименованию " + rec.name;
			alcCodeTotals.merge(alcCodeTotal, rec.amount.doubleValue(), Double::sum);
			nameTotals.merge(nameTotal, rec.amount.doubleValue(), Double::sum);
		}
		if (report.getRecordCount() > 0) {
			writeExcelTotals(report, alcCodeTotals, nameTotals);
			log.debug("  - Add data by {} with totals to Excel document {}", time != null ? time.format( Pattern.DDMMYYYY_dots.formatter() ) : "", timer.getElapsedTimeAsStringAndRestart());
		}
		report.setColumnWidth(1, 60);
		log.debug("- Fill Excel: {}", totalTimer.getElapsedTimeAsString() );
		return report.getRecordCount();
	}

	/**
	 * Adds the per-code totals, then the per-name totals, then the overall quantity. Every row is
	 * counted in exactly one name total, so summing the name totals gives the day's full quantity.
	 * Both maps are cleared so the next day starts from zero.
	 */
	private void writeExcelTotals(AlcoJournalReportExcel report, Map<String, Double> alcCodeTotals, Map<String, Double> nameTotals) {
		report.addPartialSum(alcCodeTotals);
		report.addPartialSum(nameTotals);
		report.addPartialSum("Итого по количеству (штук)", nameTotals.values().stream().mapToDouble( e -> e ).sum());
		alcCodeTotals.clear();
		nameTotals.clear();
	}

	/**
	 * Null bounds produce nothing. Each shift in the range is appended to the same file in the
	 * order the query returns, which it does not specify. The first IOException stops the
	 * remaining shifts and is only logged.
	 */
	private void makeShiftReport( SaleReport reportFile, Long shiftFrom, Long shiftTo ) {
		if (shiftFrom == null || shiftTo == null) {
			return;
		}
		try {
			for (ShiftEntity shift : getShifts( shiftFrom, shiftTo )) {
				makeReport( reportFile, shift );
			}
		} catch (IOException e) {
			log.error("Error on make shift report", e);
		}
	}

	/**
	 * Both bounds on numShift are inclusive. The EntityManager transaction is only for reading and
	 * is rolled back in finally.
	 */
	private List<ShiftEntity> getShifts( Long shiftFrom, Long shiftTo ) {
		EntityManager em = startEMTransaction();
		try {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<ShiftEntity> cq = cb.createQuery( ShiftEntity.class );
			Root<ShiftEntity> lastShift = cq.from( ShiftEntity.class );
			cq.where( cb.and(
					cb.ge( lastShift.get( "numShift" ), shiftFrom ),
					cb.le( lastShift.get( "numShift" ), shiftTo )
			) );
			return em.createQuery( cq ).getResultList();
		} finally {
			rollbackEMTransaction( em );
		}
	}

	/**
	 * Unlike the date-based Excel export, both commit-time bounds here are inclusive. The scroll
	 * is consumed before the finally block rolls the read transaction back.
	 */
	private void makeShiftReport( SaleReport reportFile, LocalDateTime dateFrom, LocalDateTime dateTo ) throws IOException {
		Transaction t = getSession().beginTransaction();
		try {
			Criteria criteria = getSession().createCriteria( DocumentEntity.class )
				.setFetchMode( "inventories", FetchMode.SELECT )
				.setFetchMode( "paymentsTypes", FetchMode.SELECT )
				.add( Restrictions.ge( "dateCommit", DateConverters.toDate( dateFrom ) ) )
				.add( Restrictions.le( "dateCommit", DateConverters.toDate( dateTo ) ) )
				.addOrder( Order.asc( "dateCommit" ) );
			ScrollableResults results = criteria.scroll();
			wrapDocumentEntities(reportFile, results);
		} finally {
			t.rollback();
		}

	}

	/**
	 * Picks the shift with the highest id among those with a close time; null when no shift has
	 * been closed.
	 */
	public ShiftEntity getLastClosedShift() {
		EntityManager em = startEMTransaction();
		try {
			CriteriaBuilder cb = em.getCriteriaBuilder();
			CriteriaQuery<ShiftEntity> cq = cb.createQuery( ShiftEntity.class );
			Root<ShiftEntity> lastShift = cq.from( ShiftEntity.class );
			cq.where( cb.isNotNull( lastShift.get( "shiftClose" ) ) );
			cq.orderBy( cb.desc( lastShift.get( "id" ) ) );
			List<ShiftEntity> list = em.createQuery( cq ).setMaxResults( 1 ).getResultList();
			if (list.isEmpty()) {
				return null;
			}
			return list.get( 0 );
		} finally {
			rollbackEMTransaction( em );
		}
	}

	/**
	 * Takes the newest purchase id from the DAO and loads that purchase; returns null when there
	 * is no id.
	 */
	public PurchaseEntity searchLastCheque() {
		Long id = documentDAO.getLastPurchaseId();
		return (id == null)? null : getPurchaseByID( id.longValue() );
	}
}
