/*
 * Runs a whole cash shift through StartCheckServiceImpl in a separate JVM and checks the lines it
 * prints. runCashDesk creates a unique database name, starts this class's main in a temp folder
 * with the test classpath and keeps its combined output in out. run opens a shift, then makes a
 * sale, a cancelled check, a deferred check, a refund, a cash in and a cash out, and a correction,
 * builds two sales reports and closes the shift, printing a key=values line after each step. Each
 * test only searches out for the lines it expects, so the tests can run in any order once the
 * child process has finished.
 */
package ru.vallera.pos.check.service.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.service.CatalogServiceImpl;
import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.datasource.HibernateFactoryImpl;
import ru.vallera.pos.fiscalprinter.FiscalPrinterImpl;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CorrectionType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessEventsImpl;
import ru.cynelin.reports.ReportRangeDate;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.reports.ReportRangeLong;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.start.services.script.CashScriptService;

/**
 * The sale jobs through StartCheckServiceImpl over the program's database (own database, dropped after),
 * fiscalized on the fiscal printer module in test mode (the emulator of the default config). Bank, payment
 * systems, loyalty and scripts are modules outside these jobs (plain mocks). The printer and settings keep
 * their files in the working folder, so the cash desk runs in its own JVM in a temp folder.
 */
class StartCheckServiceJobTest {

	/**
	 * Output of the child JVM, filled once by runCashDesk and read by every test.
	 */
	private static String out;
	/**
	 * Kept so that dropDatabase can drop the database the child JVM created.
	 */
	private static DatabaseSettings settings;

	/**
	 * Entry point of the child JVM; the exit code tells runCashDesk whether the run succeeded, and
	 * the stack trace goes to standard output so it ends up in out.
	 */
	public static void main(String[] args) throws Exception {
		try {
			run(args);
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace(System.out);
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		System.setProperty("viki.testMode", "true");
		// args[0] is the properties file written by runCashDesk, so the child uses the same
		// database that dropDatabase removes afterwards.
		DBServiceImpl db = new DBServiceImpl(new PostgresService(new DatabaseSettings(Paths.get(args[0]))), new CommandLineService());
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(CommandLineService.class);
		// Both services get start as their init method, so refresh below starts them in
		// registration order.
		context.registerBean(TechProcessEvents.class, TechProcessEventsImpl::new, bd -> bd.setInitMethodName("start"));
		context.registerBean(CatalogService.class, () -> new CatalogServiceImpl(db), bd -> bd.setInitMethodName("start"));
		context.registerBean(StartLoyalService.class, () -> mock(StartLoyalService.class));
		context.refresh();

		FiscalPrinterImpl fp = new FiscalPrinterImpl(null);
		fp.start();
		// Waits at most 300 × 100 ms, which is 30 seconds, and stops early once the printer
		// connects or reports a start failure.
		for (int i = 0; i < 300 && !fp.isConnected() && fp.getExceptionOnStart() == null; i++) {
			Thread.sleep(100);
		}
		HibernateFactoryImpl hibernate = new HibernateFactoryImpl(db);
		hibernate.start();
		// Exchange, scripts, bank and payment systems are plain mocks, so none of them takes part
		// in these jobs.
		StartCheckServiceImpl cs = new StartCheckServiceImpl(new DocumentDAO(db), mock(ExchangeManager.class), hibernate, context.getBean(StartLoyalService.class),
				mock(CashScriptService.class), fp, mock(Bank.class), mock(PaymentSystem.class));
		cs.start();

		Cashier cashier = new Cashier();
		cashier.setName("Иванов");
		// A cash session exists and the printer's shift is opened before the service records its
		// own shift from the printer's registration number, fiscal storage number and shift
		// number.
		cs.createSessionCash(new UserEntity().setName("Иванов"));
		fp.openShift(cashier, true);
		ShiftStatusData status = new ShiftStatusData();
		ShiftEntity shift = cs.openShiftNew(fp.getInfo().getRegNum(), fp.getInfo().getFnNumber(), fp.getShiftNumber(), 0L, status);
		System.out.println("shift=" + cs.isShiftOpened() + ":" + shift.getNumShift());

		// a sale: two positions, cash, fiscalized
		cs.addPosition(position("1", "Хлеб", 4000L, 2000L), true, InsertType.Directory);
		// Sums are in kopecks and quantities in thousandths: 4000 × 2 pieces = 8000 and 7000 × 1
		// piece = 7000, so the check totals 15000.
		cs.addPosition(position("2", "Молоко", 7000L, 1000L), true, InsertType.Directory);
		PurchaseEntity sale = fiscalize(cs, fp, cashier, CheckType.INFLOW);
		// The check is read back by its number to show that status, total, positions and fiscal
		// document number were stored.
		PurchaseEntity read = cs.searchPurchase(String.valueOf(sale.getNumber()));
		System.out.println("sale=" + read.getCheckStatus() + ":" + read.getCheckSumEnd() + ":" + read.getPositions().size() + ":" + (read.getFiscalDocNum() != null));

		// Searches today's purchases with both sum bounds set to 15000, and the result must be
		// exactly the sale.
		System.out.println("search=" + cs.searchPurchase(LocalDate.now(), LocalDate.now(), null, null, 15000L, 15000L).stream()
				.map(PurchaseEntity::getId).collect(Collectors.toList()).equals(Collections.singletonList(sale.getId())));

		// cancelled
		cs.addPosition(position("1", "Хлеб", 4000L, 1000L), true, InsertType.Directory);
		// The check is taken before cancelling, then the printer prints an annul check for the
		// same sum and its document number is stored on the cancelled purchase.
		PurchaseEntity cancelled = cs.getCheck();
		cs.cancelCheckStart();
		Check annul = check(fp, cashier, CheckType.INFLOW, cancelled.getCheckSumEnd());
		annul.setAnnul(true);
		cancelled.setFiscalDocNum(fp.printCheck(annul, null));
		cs.cancelCheck(cancelled);
		cs.cancelCheckFinish(cancelled);
		System.out.println("cancel=" + cs.getPurchaseByID(cancelled.getId()).getCheckStatus() + ":" + cs.getCountCancelledPurchase(shift));

		// deferred
		cs.addPosition(position("2", "Молоко", 7000L, 3000L), true, InsertType.Directory);
		// 7000 × 3 pieces gives 21000; after deferring, checkIsAbsent must report that no current
		// check is left.
		PurchaseEntity deferred = cs.getCheck();
		cs.deferCheck(deferred);
		PurchaseEntity readDeferred = cs.getPurchaseByID(deferred.getId());
		System.out.println("defer=" + readDeferred.getCheckStatus() + ":" + readDeferred.getCheckSumEnd() + ":" + cs.checkIsAbsent());

		// refund of the sale by its number
		PurchaseEntity refund = cs.addCheckReturn(true, String.valueOf(sale.getNumber()), null);
		// The refund of the whole sale is fiscalized as an INFLOW_REFUND check; afterwards the
		// sale has no positions left that can be returned.
		fiscalize(cs, fp, cashier, CheckType.INFLOW_REFUND);
		PurchaseEntity readRefund = cs.getPurchaseByID(refund.getId());
		System.out.println("refund=" + readRefund.getCheckStatus() + ":" + readRefund.isRefund() + ":" + readRefund.getCheckSumEnd() + ":"
				+ readRefund.getSalePurchase().getId().equals(sale.getId()) + ":" + cs.getAvailablePositionsForReturn(cs.getPurchaseByID(sale.getId())).size());

		// cash in, cash out
		IntroductionEntity in = new IntroductionEntity();
		// Each cash document is first added to the service, then printed, and saved again once it
		// carries the printed document number.
		in.setValue(50000L);
		cs.addIntroduction(in);
		in.setFiscalDocNum(fp.printMoneyDocument(money(fp, cashier, InventoryOperationType.CASH_IN, in.getValue()), null));
		cs.saveIntroduction(in);
		WithdrawalEntity withdrawal = new WithdrawalEntity();
		withdrawal.setValue(20000L);
		cs.addWithdrawal(withdrawal);
		withdrawal.setFiscalDocNum(fp.printMoneyDocument(money(fp, cashier, InventoryOperationType.CASH_OUT, withdrawal.getValue()), null));
		cs.saveWithdrawal(withdrawal);
		System.out.println("cash=" + cs.getCountIntroduction(shift) + ":" + cs.getCountWithdrawal(shift));

		// correction
		cs.addCorrection(new Correction().setCashier(cashier).setCashSum(15.5).setCorrectionType(CorrectionType.SELF).setPurchaseType(ru.vallera.pos.check.PurchaseType.INFLOW)
				.setReasonDate(LocalDate.now()).setReasonNumber("1").setReasonName("Ошибка").setTax(Tax.NDS_0));
		// The correction check is fiscalized with the printer's next document number without being
		// printed; its cash sum of 15.5 is expected back as 1550 kopecks.
		PurchaseEntity correction = cs.getCheck();
		cs.fiscalizeStart();
		cs.fiscalizeCheck(String.valueOf(fp.getLastFiscalDocumentNumber() + 1));
		cs.clearCheck(correction);
		PurchaseEntity readCorrection = cs.getPurchaseByID(correction.getId());
		System.out.println("correction=" + readCorrection.getPurchaseType() + ":" + readCorrection.getCheckStatus() + ":" + readCorrection.getCheckSumEnd());


		// sales reports to Excel, by shift and by date
		Path byShift = cs.makeSaleReportToExcel(Paths.get("reports"), fns -> fns.iterator().next(), new ReportRangeLong(shift.getNumShift(), shift.getNumShift()));
		// Both reports go into a reports folder under the child's working directory, the temp
		// folder; the file chooser always takes the first fiscal storage it is offered.
		Path byDate = cs.makeSaleReportToExcel(Paths.get("reports"), fns -> fns.iterator().next(), ReportRangeDate.of(LocalDate.now(), LocalDate.now()));
		System.out.println("reports=" + byShift.getFileName() + ":" + (Files.size(byShift) > 0) + ":" + byDate.getFileName().toString().startsWith("sales_"));

		// The shift is closed last, after the reports have read its data.
		cs.closeShift(null);
		System.out.println("closed=" + cs.isShiftClosed());
	}

	/**
	 * A piece product with precision 1 and VAT 20%; the barcode appends the item, so item 1 gets
	 * 4600000000001.
	 */
	private static PositionEntity position(String item, String name, long price, long qnty) {
		PositionEntity p = new PositionEntity();
		p.setItem(item);
		p.setName(name);
		p.setBarCode("460000000000" + item);
		p.setProductType("ProductPieceEntity");
		p.setPrecision(1.0);
		p.setTax(Tax.NDS_20);
		p.setPriceStart(price);
		p.setQnty(qnty);
		return p;
	}

	/**
	 * Pays the current check in cash, then fiscalizes it as the tech process does: marks it registered, prints it
	 * and stores the fiscal document number.
	 */
	private static PurchaseEntity fiscalize(StartCheckServiceImpl cs, FiscalPrinterImpl fp, Cashier cashier, CheckType type) throws Exception {
		// The check is taken before paying and fiscalizing, because clearCheck at the end clears
		// the service's current check.
		PurchaseEntity purchase = cs.getCheck();
		CashPaymentEntity cash = new CashPaymentEntity();
		cash.setSumPay(purchase.getCheckSumEnd());
		cs.addPayment(cash);
		cs.fiscalizeStart();
		// The printed check carries the purchase's end sum as both start and end sum, so the
		// printer's total matches the cash payment.
		cs.fiscalizeCheck(fp.printCheck(check(fp, cashier, type, purchase.getCheckSumEnd()), null));
		cs.clearCheck(purchase);
		return purchase;
	}

	private static Check check(FiscalPrinterImpl fp, Cashier cashier, CheckType type, long sum) throws Exception {
		// No discount, and one cash payment covering the whole sum.
		Check check = new Check().setType(type).setDate(new Date()).setCheckSumStart(sum).setCheckSumEnd(sum)
				.setDiscountValueTotal(0L).setPayments(Collections.singletonList(new Payment("Наличные", 0, sum)));
		check.setCashier(cashier);
		// The shift number is read from the printer so that the document belongs to the shift
		// opened in run.
		check.setShiftNum(fp.getShiftNumber());
		return check;
	}

	private static Money money(FiscalPrinterImpl fp, Cashier cashier, InventoryOperationType type, long sum) throws Exception {
		// The whole sum is put in as a single banknote of that value.
		Money money = new Money();
		money.setOperationType(type);
		BankNote note = new BankNote();
		note.setValue(sum);
		note.setCount(1L);
		money.setBankNotes(Collections.singletonList(note));
		money.setCashier(cashier);
		money.setShiftNum(fp.getShiftNumber());
		return money;
	}

	@BeforeAll
	static void runCashDesk(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_check_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		// Under a URLClassLoader its URLs give the classpath; otherwise java.class.path is used,
		// and in both cases entries become absolute paths because the child runs in another
		// folder.
		ClassLoader loader = StartCheckServiceJobTest.class.getClassLoader();
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		// The child runs headless with the temp folder as its working directory, because the
		// printer and settings write their files there.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", cp, StartCheckServiceJobTest.class.getName(), properties.toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot block on a full pipe;
		// a nonzero exit fails the whole class and shows the output.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	@AfterAll
	static void dropDatabase() {
		// Open connections to the database are ended first, because PostgreSQL will not drop a
		// database that still has sessions.
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void opensShiftSellsAndFiscalizes() {
		assertTrue(out.contains("shift=true:"), out);
		// Registered, the 15000 total, 2 positions, and a fiscal document number that was set.
		assertTrue(out.contains("sale=Registered:15000:2:true"), out);
	}

	@Test
	void cancelsDefersAndRefunds() {
		assertTrue(out.contains("cancel=Cancelled:1"), out);
		assertTrue(out.contains("defer=Deferred:21000:true"), out);
		// Registered refund, refund flag, 15000 total, linked to the sale, and 0 positions left to
		// return.
		assertTrue(out.contains("refund=Registered:true:15000:true:0"), out);
	}

	@Test
	void cashInOutAndCorrection() {
		assertTrue(out.contains("cash=1:1"), out);
		// The correction is stored as CORRECTION_INFLOW with 1550 kopecks.
		assertTrue(out.contains("correction=CORRECTION_INFLOW:Registered:1550"), out);
	}

	@Test
	void searchesAndReports() {
		assertTrue(out.contains("search=true"), out);
		assertTrue(out.contains("reports=sales_" ), out);
		assertTrue(out.contains("closed=true"), out);
	}
}
