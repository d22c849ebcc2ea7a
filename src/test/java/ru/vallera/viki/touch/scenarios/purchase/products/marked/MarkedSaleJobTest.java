/*
 * Runs a marked tobacco sale end to end in a separate JVM and checks what that JVM printed.
 * runCashDesk writes a database.properties with a fresh database name into a temp folder, launches
 * this class's main there and keeps its whole output in out. main builds the check, catalog and
 * printer services, opens a shift, loads the scenarios with UI mocks, imports one tobacco product,
 * scans its barcode and then the marking code, and prints asked= and marked= lines. The test
 * method only matches those lines, and dropDatabase removes the database named by the settings
 * kept in the first step.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.context.support.GenericApplicationContext;

import ru.cynelin.start.server.crpt.CRPTConnector;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.start.services.script.CashScriptService;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.cards.CardsDAO;
import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.cards.service.CardsServiceImpl;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.catalog.service.start.StartCatalogServiceImpl;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.service.start.DocumentDAO;
import ru.vallera.pos.check.service.start.StartCheckServiceImpl;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.datasource.HibernateFactoryImpl;
import ru.vallera.pos.externalProcessings.ExternalProcessings;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterImpl;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.DefaultScenarioListener;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessEventsImpl;
import ru.vallera.pos.techprocess.TechProcessImpl;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.ScenarioLoader;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.user.VikiUserService;

/**
 * Marked goods sale as the program runs it: in the sale mode the cashier scans a tobacco product's barcode, the
 * marked goods scenario asks for the pack's marking code, the code is scanned, checked (no CRPT check configured,
 * the fiscal printer module in test mode validates it) and the position comes into the check with its code. Setup
 * as in PurchaseScenariosJobTest: own database, own JVM in a temp folder.
 */
class MarkedSaleJobTest {

	/**
	 * Barcode of the product written into the goods file below; the first scan in sale mode uses
	 * it to find the product.
	 */
	private static final String EAN = "4601234567893";
	/**
	 * Marking code scanned second; it begins with a zero followed by EAN, and the test expects the
	 * sold position to keep this exact string as its excise barcode.
	 */
	private static final String PACK = "04601234567893-Ab1Cd2AAAAbcde";

	/**
	 * Merged stdout and stderr of the child JVM, filled by runCashDesk before any test runs and
	 * searched by the test method.
	 */
	private static String out;
	/**
	 * Settings of the uniquely named database, kept so dropDatabase drops the same one the child
	 * process used.
	 */
	private static DatabaseSettings settings;
	/**
	 * Last simple dialog handed to the mocked DialogManager; volatile because the answer that
	 * writes it runs on whichever thread shows the dialog.
	 */
	private static volatile SimpleDialogEntity simpleDialog;

	/**
	 * Entry point of the child JVM. The exit code is 0 after run returns; otherwise the stack
	 * trace goes to stdout, where the parent captures it, and the code is 1, so the parent's
	 * assertEquals fails with that trace as its message. System.exit ends the process regardless
	 * of any threads the started services leave running.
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

	/**
	 * Builds the cash desk from args[0], the path of database.properties, then drives the sale;
	 * the unchecked cast is for the map returned by the reflective loadScenarios call.
	 */
	@SuppressWarnings("unchecked")
	private static void run(String[] args) throws Exception {
		// Set before any service is built, so each of them sees test mode from the start.
		System.setProperty("viki.testMode", "true");
		CommandLineService commandLine = new CommandLineService();
		DBServiceImpl db = new DBServiceImpl(new PostgresService(new DatabaseSettings(Paths.get(args[0]))), commandLine);
		GenericApplicationContext base = new GenericApplicationContext();
		base.registerBean(ApplicationBaseContextProvider.class);
		base.registerBean(CommandLine.class, () -> commandLine);
		// Spring calls start on these beans during refresh, so the services are running once
		// refresh returns.
		base.registerBean(TechProcessEvents.class, TechProcessEventsImpl::new, bd -> bd.setInitMethodName("start"));
		StartLoyalService loyalty = mock(StartLoyalService.class);
		ProductLimitsService limits = new ProductLimitsService(db);
		base.registerBean(ProductLimitsService.class, () -> limits, bd -> bd.setInitMethodName("start"));
		// The catalog gets the same limits and loyalty instances that the context hands out, so
		// every user of those beans shares one object.
		base.registerBean(CatalogService.class, () -> new StartCatalogServiceImpl(db, loyalty, limits), bd -> bd.setInitMethodName("start"));
		base.registerBean(StartLoyalService.class, () -> loyalty);
		base.registerBean(KonturMarketConnector.class, () -> mock(KonturMarketConnector.class));
		base.refresh();

		FiscalPrinterImpl fp = new FiscalPrinterImpl(null);
		fp.start();
		// Waits at most 300 × 100 ms = 30 s for the printer to connect or to report a start
		// failure; if neither happens, the run goes on anyway.
		for (int i = 0; i < 300 && !fp.isConnected() && fp.getExceptionOnStart() == null; i++) {
			sleep();
		}
		HibernateFactoryImpl hibernate = new HibernateFactoryImpl(db);
		hibernate.start();
		StartCheckServiceImpl cs = new StartCheckServiceImpl(new DocumentDAO(db), mock(ExchangeManager.class), hibernate, loyalty,
				mock(CashScriptService.class), fp, mock(Bank.class), mock(PaymentSystem.class));
		cs.start();
		ru.vallera.pos.user.UserEntity cashier = new ru.vallera.pos.user.UserEntity();
		cashier.setName("Иванов");
		VikiUserService users = mock(VikiUserService.class);
		when(users.getCurrentUser()).thenReturn(cashier);
		TechProcessImpl tp = new TechProcessImpl(base.getBean(TechProcessEvents.class), cs, base.getBean(CatalogService.class), fp, users,
				mock(Bank.class), mock(PaymentSystem.class), null, mock(ExternalProcessings.class), loyalty,
				mock(ExternalLoyaltyModule.class), mock(CustomerDisplay.class), db);
		// The listener's errorTryRepeat returns false, so a failed shift opening is not retried;
		// status and finish callbacks are ignored.
		cs.createSessionCash(new UserEntity().setName("Иванов"));
		tp.openShift(new DefaultScenarioListener() {
			public boolean errorTryRepeat(Exception e) {
				return false;
			}

			public void showStatus(String status) {
			}

			public void finish() {
			}
		}, true);

		// the CRPT connector (not built yet) as one with no check of codes on sale configured, the program's default
		GenericApplicationContext context = new GenericApplicationContext();
		// With base as the parent, beans such as CatalogService and TechProcessEvents also resolve
		// from this scenario-level context.
		context.setParent(base);
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(TechProcessInterface.class, () -> tp);
		context.registerBean(CheckService.class, () -> cs);
		context.registerBean(FiscalPrinter.class, () -> fp);
		// Wraps the very catalog instance from base, so products imported through it are the ones
		// the scenarios look up.
		context.registerBean(VikiCatalogServiceImpl.class, () -> new VikiCatalogServiceImpl((StartCatalogServiceImpl) base.getBean(CatalogService.class)), bd -> bd.setInitMethodName("start"));
		context.registerBean(VikiUserService.class, () -> users);
		context.registerBean(CardsService.class, () -> new CardsServiceImpl(new CardsDAO(db)));
		context.registerBean(HubServerBridge.class, () -> mock(HubServerBridge.class));
		context.registerBean(CRPTConnector.class, () -> mock(CRPTConnector.class));
		context.refresh();

		DialogManager dialogs = mock(DialogManager.class);
		// Each SimpleDialogEntity passed to showDialog is stored in simpleDialog; other dialog
		// calls get Mockito defaults.
		doAnswer(a -> simpleDialog = a.getArgument(0)).when(dialogs).showDialog(any(SimpleDialogEntity.class));
		// one mock per manager, made once: Mockito's deep stubs are not safe for the UI calls the scenarios make from several threads
		Map<Class<?>, Object> managers = new ConcurrentHashMap<>();
		// Any method of ui that returns an interface answers with the cached deep-stub mock for
		// that return type, so two calls returning the same manager type get one object; other
		// methods get Mockito's default answer.
		GwtUIManager ui = mock(GwtUIManager.class, a -> a.getMethod().getReturnType().isInterface()
				? managers.computeIfAbsent(a.getMethod().getReturnType(), t -> mock(t, Mockito.RETURNS_DEEP_STUBS)) : Mockito.RETURNS_DEFAULTS.answer(a));
		// Stubbed after creation, so getDialogManager yields the capturing dialogs mock instead of
		// a cached deep stub.
		when(ui.getDialogManager()).thenReturn(dialogs);

		// loadScenarios is invoked on the ScenarioLoader singleton directly on this thread. Its
		// result is put back into the scenarios field as an already completed future, so later
		// lookups through the loader get this same map.
		Field instance = ScenarioLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Method load = ScenarioLoader.class.getDeclaredMethod("loadScenarios");
		load.setAccessible(true);
		Map<Class, Scenario> scenarios = (Map<Class, Scenario>) load.invoke(instance.get(null));
		Field future = ScenarioLoader.class.getDeclaredField("scenarios");
		future.setAccessible(true);
		future.set(instance.get(null), CompletableFuture.completedFuture(scenarios));
		UIManager.getInstance().eventCashLoad(ui);
		// Mocks for @UI fields, keyed by field type and seeded so DialogManager fields get the
		// capturing mock; computeIfAbsent makes every scenario with a field of the same type share
		// one mock.
		Map<Class, Object> parts = new HashMap<>(Map.of(DialogManager.class, dialogs, PurchaseManager.class, mock(PurchaseManager.class, Mockito.RETURNS_DEEP_STUBS)));
		for (Scenario s : scenarios.values()) {
			// Walks each scenario's class and all its superclasses up to Object, since @UI fields
			// may be declared in a base class.
			for (Class<?> type = s.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (Field f : type.getDeclaredFields()) {
					if (f.isAnnotationPresent(UI.class)) {
						f.setAccessible(true);
						f.set(s, parts.computeIfAbsent(f.getType(), t -> mock(t, Mockito.RETURNS_DEEP_STUBS)));
					}
				}
			}
		}

		// a tobacco product (goods type 4) in the catalog, tobacco sold with its marking code
		String[] fields = new String[55];
		// Unset fields stay empty strings rather than null, so String.join writes them as empty
		// columns between semicolons.
		Arrays.fill(fields, "");
		fields[0] = "1002";
		fields[1] = EAN;
		fields[2] = "Сигареты";
		fields[4] = "150.00";
		fields[16] = "1";
		fields[22] = "1";
		fields[54] = "4";
		Path goods = Paths.get("goods.txt").toAbsolutePath();
		// Sections for a tax rate, its tax group and the product row, written in cp1251 so the
		// Cyrillic name survives the import.
		Files.write(goods, Arrays.asList("$$$ADDTAXRATES", "1;НДС 20%;НДС 20%;;2000;1", "$$$ADDTAXGROUPRATES", "1;1;1", "$$$ADDQUANTITY", String.join(";", fields)), Charset.forName("cp1251"));
		((StartCatalogServiceImpl) base.getBean(CatalogService.class)).eventGoodsFileCreated(goods.toFile(), goods.resolveSibling("goods_processed.txt"));
		// Polls up to 100 × 100 ms = 10 s for goods.txt to disappear, taken as the import having
		// consumed it; the relative path lies in the temp folder because the child runs with that
		// folder as its working directory.
		for (int i = 0; i < 100 && Files.exists(goods); i++) {
			sleep();
		}
		SettingsManager.getSettings(EdoSettings.class).setUseTobaccoRegistration(true);
		// Diagnostic line only, showing whether the firmware supports marked goods and licence 4
		// is active; the test does not match it.
		System.out.println("printer=" + fp.getInfo().getFirmware().isMarkedSupported() + ":" + fp.getLicenseState(4).isActive());

		// sale mode: the product's barcode, then (asked for) the pack's marking code
		ScenarioExecutionManager.switchMode(SaleMode.class);
		EventManager.eventBarcode(EAN);
		for (int i = 0; i < 100 && !(ScenarioExecutionManager.getCurrentScenario().orElse(null) instanceof ScanMarkedBarcodeScenarioImpl); i++) {
			sleep();
		}
		// Evaluated again after the loop, so asked=true means the marking scenario is current at
		// this moment, whether or not the wait ran out.
		System.out.println("asked=" + (ScenarioExecutionManager.getCurrentScenario().orElse(null) instanceof ScanMarkedBarcodeScenarioImpl));
		EventManager.eventBarcode(PACK);
		// Polls up to 10 s for a check with at least one position; if none arrives, get(0) throws
		// and main exits with 1.
		for (int i = 0; i < 100 && (cs.getCheck() == null || cs.getCheck().getPositions().isEmpty()); i++) {
			sleep();
		}
		PositionEntity sold = cs.getCheck().getPositions().get(0);
		// Prints name, excise barcode, quantity and tag 2106 separated by colons; the test expects
		// Сигареты, PACK, 1000 and 0.
		System.out.println("marked=" + sold.getName() + ":" + sold.getExciseBarcode() + ":" + sold.getQnty() + ":" + sold.getTag_2106());
	}

	/**
	 * Pauses 100 ms per poll step. When interrupted, it sets the flag again and returns; every
	 * later Thread.sleep then throws at once, so the remaining waits run through their counts
	 * without pausing.
	 */
	private static void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Starts the child JVM and waits for it, so the test sees finished output. The database name
	 * gets a UUID with its dashes removed (test_marked_sale_ followed by 32 hex digits), so
	 * separate runs do not share a database.
	 */
	@BeforeAll
	static void runCashDesk(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_marked_sale_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		ClassLoader loader = MarkedSaleJobTest.class.getClassLoader();
		// Classpath for the child: the loader's URLs when it is a URLClassLoader, otherwise
		// java.class.path; entries are made absolute because the child runs in another directory.
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		// Same java binary as this JVM, headless, with this class as main and the properties path
		// as args[0]; stderr joins stdout so one read captures both.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", cp, MarkedSaleJobTest.class.getName(), properties.toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing stdin gives the child end of input instead of an open pipe.
		p.getOutputStream().close();
		// readAllBytes returns only when the child closes its output, so this blocks until the
		// child has finished writing.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	@AfterAll
	static void dropDatabase() {
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void scannedMarkingCodeBringsTheTobaccoIntoTheCheck() {
		// The trailing newline ties each match to the end of the printed line, so a longer value
		// after asked= or marked= would not pass.
		assertTrue(out.contains("asked=true\n"), out);
		// the printer's answer to the code's check (tag 2106) is kept on the position
		assertTrue(out.contains("marked=Сигареты:" + PACK + ":1000:0\n"), out);
	}
}
