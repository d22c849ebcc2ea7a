/*
 * Runs a whole sale in a separate JVM and checks the lines it prints. runCashDesk writes a
 * properties file with a random database name into a temp folder and builds an absolute classpath.
 * It then launches this class's main there with that file as the only argument and keeps the
 * merged output in out. run wires the services, drives the check from shift opening to saving, and
 * prints one "key=value" line per stage. The single test only searches out for those lines, and
 * dropDatabase removes the database once all tests are done.
 */
package ru.vallera.pos.techprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.start.services.script.CashScriptService;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.service.CatalogServiceImpl;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.service.start.DocumentDAO;
import ru.vallera.pos.check.service.start.StartCheckServiceImpl;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.datasource.HibernateFactoryImpl;
import ru.vallera.pos.externalProcessings.ExternalProcessings;
import ru.vallera.pos.fiscalprinter.FiscalPrinterImpl;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.exception.PaymentsSumNotEnoughException;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.vallera.viki.user.VikiUserService;

/**
 * A sale through the program's TechProcessImpl: open the shift, add goods, discounts, payment, fiscalize on the
 * fiscal printer module in test mode (its emulator) and save, over the program's database (own database, dropped
 * after). Bank, payment systems, loyalty, display and external processings are outside this job (plain mocks).
 * The printer and settings keep their files in the working folder, so the cash desk runs in its own JVM in a
 * temp folder.
 */
class TechProcessSaleJobTest {

	private static String out;
	/**
	 * Kept so dropDatabase can name the same database after the child has exited.
	 */
	private static DatabaseSettings settings;

	/**
	 * Entry point of the child JVM: the exit code is its verdict, and runCashDesk asserts it is 0.
	 */
	public static void main(String[] args) throws Exception {
		try {
			run(args);
			// System.exit ends the JVM even if threads started by the services are still running,
			// so waitFor in the parent returns.
			System.exit(0);
		} catch (Throwable e) {
			// The trace goes to stdout, so it ends up in out and is shown in the failed
			// assertion's message.
			e.printStackTrace(System.out);
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		// Set before anything is constructed, so every service built below already sees test mode.
		System.setProperty("viki.testMode", "true");
		// args[0] is the properties path passed by runCashDesk; this one db object is shared by
		// the catalog, Hibernate, the document DAO and TechProcessImpl, so all of them use the
		// same test database.
		DBServiceImpl db = new DBServiceImpl(new PostgresService(new DatabaseSettings(Paths.get(args[0]))), new CommandLineService());
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(CommandLineService.class);
		// Spring calls start on TechProcessEvents and CatalogService during refresh.
		context.registerBean(TechProcessEvents.class, TechProcessEventsImpl::new, bd -> bd.setInitMethodName("start"));
		context.registerBean(CatalogService.class, () -> new CatalogServiceImpl(db), bd -> bd.setInitMethodName("start"));
		// One mock registered as a bean, so the check service and TechProcessImpl get the same
		// loyalty instance.
		context.registerBean(StartLoyalService.class, () -> mock(StartLoyalService.class));
		// refresh creates the singletons and runs their init methods; getBean is only used after
		// it.
		context.refresh();

		FiscalPrinterImpl fp = new FiscalPrinterImpl(null);
		fp.start();
		// Polls every 100 ms, at most 300 times (about 30 s), until the printer connects or
		// reports a start exception; the loop does not fail by itself, and a printer that never
		// connects shows up later as shift=false.
		for (int i = 0; i < 300 && !fp.isConnected() && fp.getExceptionOnStart() == null; i++) {
			Thread.sleep(100);
		}
		HibernateFactoryImpl hibernate = new HibernateFactoryImpl(db);
		hibernate.start();
		StartCheckServiceImpl cs = new StartCheckServiceImpl(new DocumentDAO(db), mock(ExchangeManager.class), hibernate, context.getBean(StartLoyalService.class),
				mock(CashScriptService.class), fp, mock(Bank.class), mock(PaymentSystem.class));
		cs.start();

		// The check service's session user and the cashier returned by the mocked VikiUserService
		// are two different UserEntity types, both filled here.
		UserEntity user = new UserEntity().setName("Иванов");
		ru.vallera.pos.user.UserEntity cashier = new ru.vallera.pos.user.UserEntity();
		cashier.setName("Иванов");
		VikiUserService users = mock(VikiUserService.class);
		when(users.getCurrentUser()).thenReturn(cashier);
		TechProcessImpl tp = new TechProcessImpl(context.getBean(TechProcessEvents.class), cs, context.getBean(CatalogService.class), fp, users,
				mock(Bank.class), mock(PaymentSystem.class), null, mock(ExternalProcessings.class), context.getBean(StartLoyalService.class),
				mock(ExternalLoyaltyModule.class), mock(CustomerDisplay.class), db);
		// The cash session is created before openShift is called.
		cs.createSessionCash(user);

		// Collects any exception offered for a retry; returning false declines the repeat, so a
		// failure ends openShift and its text is appended to the shift line, which the test
		// expects to be empty.
		StringBuilder errors = new StringBuilder();
		tp.openShift(new DefaultScenarioListener() {
			public boolean errorTryRepeat(Exception e) {
				errors.append(e);
				return false;
			}

			public void showStatus(String status) {
			}

			public void finish() {
			}
		}, true);
		System.out.println("shift=" + fp.isShiftOpen() + ":" + cs.isShiftOpened() + ":" + errors);

		// Fiscal document counter before the sale: the unpaid attempt must leave it unchanged and
		// the paid sale must raise it by exactly one.
		long docsBefore = fp.getLastFiscalDocumentNumber();
		// The expected total 15000 matches 4000 × 2 + 7000 × 1 with the quantities 2000 and 1000
		// read as thousandths, and equals the cash 20000 minus the change 5000.
		System.out.println("added=" + tp.addPosition(position("1", "Хлеб", 4000L, 2000L), InsertType.Directory)
				+ ":" + tp.addPosition(position("2", "Молоко", 7000L, 1000L), InsertType.Directory));
		tp.goToDiscounts();
		tp.goToPayments();
		// The same check object is passed to both fiscalization calls and to saveCheck.
		PurchaseEntity purchase = cs.getCheck();
		try {
			// With no payment yet, PaymentsSumNotEnoughException is expected; if it prints
			// instead, "unpaid=printed" makes the test's "unpaid=refused:true" check fail.
			tp.fiscalizeCheck(purchase);
			System.out.println("unpaid=printed");
		} catch (PaymentsSumNotEnoughException e) {
			System.out.println("unpaid=refused:" + (fp.getLastFiscalDocumentNumber() == docsBefore));
		}
		CashPaymentEntity cash = new CashPaymentEntity();
		cash.setSumPay(20000L);
		cash.setChange(5000L);
		tp.addPayment(cash);
		tp.fiscalizeCheck(purchase);
		tp.saveCheck(purchase);

		// Reads the saved check back by its id rather than using the object in memory.
		PurchaseEntity read = cs.getPurchaseByID(purchase.getId());
		// Status, end sum, position count, presence of a fiscal document number, exactly one new
		// fiscal document, and checkIsAbsent, expected true once the check is saved.
		System.out.println("sale=" + read.getCheckStatus() + ":" + read.getCheckSumEnd() + ":" + read.getPositions().size() + ":"
				+ (read.getFiscalDocNum() != null) + ":" + (fp.getLastFiscalDocumentNumber() == docsBefore + 1) + ":" + cs.checkIsAbsent());
	}

	private static PositionEntity position(String item, String name, long price, long qnty) {
		PositionEntity p = new PositionEntity();
		p.setItem(item);
		p.setName(name);
		// The item code is appended to a fixed prefix, so the items "1" and "2" get distinct
		// barcodes.
		p.setBarCode("460000000000" + item);
		p.setProductType("ProductPieceEntity");
		p.setPrecision(1.0);
		p.setTax(Tax.NDS_20);
		p.setPriceStart(price);
		p.setQnty(qnty);
		return p;
	}

	@BeforeAll
	static void runCashDesk(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("database.properties");
		// A new database per run; the dashes are stripped from the UUID so the name holds only
		// letters, digits and underscores.
		Files.writeString(properties, "db_name=test_techprocess_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		ClassLoader loader = TechProcessSaleJobTest.class.getClassLoader();
		// Takes the loader's URLs when it is a URLClassLoader, otherwise java.class.path; every
		// entry is made absolute because the child runs in another folder, where relative entries
		// would resolve wrongly.
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		// Starts the same java binary as the running JVM, headless, with this class as main and
		// the properties path as its argument.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", cp, TechProcessSaleJobTest.class.getName(), properties.toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Reads all output before waitFor; waiting first could block the child on a full output
		// pipe.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	@AfterAll
	static void dropDatabase() {
		// Open sessions are ended first, since PostgreSQL does not drop a database that still has
		// connections.
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void sellsFromOpenShiftToFiscalizedClose() {
		// The trailing "\n" right after the second colon requires the collected errors to be
		// empty.
		assertTrue(out.contains("shift=true:true:\n"), out);
		assertTrue(out.contains("added=true:true"), out);
		assertTrue(out.contains("unpaid=refused:true"), out);
		assertTrue(out.contains("sale=Registered:15000:2:true:true:true"), out);
	}
}
