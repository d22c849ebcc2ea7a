/*
 * Runs the purchase jobs in a child JVM and checks the lines it prints. runCashDesk starts main
 * with the same class path, a temp working folder and a database properties file. run prints one
 * key=value:value line per job, and main exits with 0 or 1. Each test only searches the captured
 * output for its expected line, so one child run serves all five tests. A failure anywhere in run
 * fails them all through the exit code assertion. The static dialog fields are written by mock
 * answers and polled by run.
 */
package ru.vallera.viki.touch.scenarios.purchase;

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

import ru.cynelin.internet.InternetBank;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.start.services.script.CashScriptService;
import ru.cynelin.utils.time.DateConverters;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.cards.CardsDAO;
import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.cards.service.CardsServiceImpl;
import ru.vallera.pos.cashdrawer.CashDrawerModule;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.catalog.service.start.StartCatalogServiceImpl;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.service.start.DocumentDAO;
import ru.vallera.pos.check.service.start.StartCheckServiceImpl;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.datasource.HibernateFactoryImpl;
import ru.vallera.pos.externalProcessings.ExternalProcessings;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterImpl;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.DefaultScenarioListener;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessEventsImpl;
import ru.vallera.pos.techprocess.TechProcessImpl;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.ScenarioLoader;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.purchase.payments.CancelPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.InputPaymentScenario;
import ru.vallera.viki.core.scenarios.purchase.payments.PrintCheckScenario;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferMode;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.NumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.payment.PaymentDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.touch.scenarios.purchase.payments.PrintCheckScenarioImpl;
import ru.vallera.viki.user.VikiUserService;

/**
 * The cashier's purchase jobs through the program's own scenarios, loaded and joined by its scenario loader (payment
 * dialog, cash, printing with the cash drawer, refund by receipt, cancel, a barcode scanned in the sale mode, a
 * deferred check taken back by its slip), over the real tech process, catalog, check service (own database, dropped
 * after) and the fiscal printer module in test mode (its emulator). The cashier answers through the UI manager interfaces
 * (mocks); bank, payment systems, loyalty, display and the hub are outside these jobs. Runs in its own JVM in a temp
 * folder, as the printer and settings keep their files in the working folder.
 */
class PurchaseScenariosJobTest {

	/**
	 * Everything the child JVM printed, with stderr merged into stdout; each test searches it.
	 */
	private static String out;
	/**
	 * Kept so dropDatabase can remove the database named in the properties file.
	 */
	private static DatabaseSettings settings;
	/**
	 * The last payment dialog shown, captured by the mock answer and polled until it is set.
	 */
	private static PaymentDialogEntity paymentDialog;
	/**
	 * Written by mock answers on scenario threads and read by the polling loops in run, hence
	 * volatile.
	 */
	private static volatile SimpleDialogEntity simpleDialog;
	private static volatile InputDialogEntity inputDialog;
	private static volatile SelectBoxEntity<?> selectBox;

	/**
	 * Entry point of the child JVM. Any throwable is printed to stdout, which the parent captures,
	 * and gives exit code 1. The explicit exit also ends the JVM while threads started by the
	 * services are still running.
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

	@SuppressWarnings("unchecked")
	private static void run(String[] args) throws Exception {
		// Set before any service is built so that the services created below see test mode.
		System.setProperty("viki.testMode", "true");
		CommandLineService commandLine = new CommandLineService();
		// args[0] is the properties file path passed by runCashDesk.
		DBServiceImpl db = new DBServiceImpl(new PostgresService(new DatabaseSettings(Paths.get(args[0]))), commandLine);
		// The base context holds the services shared with the modules context below; beans given
		// start as init method are started by refresh.
		GenericApplicationContext base = new GenericApplicationContext();
		base.registerBean(ApplicationBaseContextProvider.class);
		base.registerBean(CommandLine.class, () -> commandLine);
		base.registerBean(TechProcessEvents.class, TechProcessEventsImpl::new, bd -> bd.setInitMethodName("start"));
		// One loyalty mock is shared: the catalog gets it directly, and the context exposes the
		// same object, which the check service and tech process take from the context.
		StartLoyalService loyalty = mock(StartLoyalService.class);
		ProductLimitsService limits = new ProductLimitsService(db);
		base.registerBean(ProductLimitsService.class, () -> limits, bd -> bd.setInitMethodName("start"));
		base.registerBean(CatalogService.class, () -> new StartCatalogServiceImpl(db, loyalty, limits), bd -> bd.setInitMethodName("start"));
		base.registerBean(StartLoyalService.class, () -> loyalty);
		base.registerBean(KonturMarketConnector.class, () -> mock(KonturMarketConnector.class));
		base.refresh();

		// The printer is started before the check service that receives it; the loop waits up to
		// 300 × 100 ms = 30 s for it to connect or report a start failure.
		FiscalPrinterImpl fp = new FiscalPrinterImpl(null);
		fp.start();
		for (int i = 0; i < 300 && !fp.isConnected() && fp.getExceptionOnStart() == null; i++) {
			Thread.sleep(100);
		}
		// Hibernate starts on the same database service as the DAO, before the check service that
		// uses it.
		HibernateFactoryImpl hibernate = new HibernateFactoryImpl(db);
		hibernate.start();
		StartCheckServiceImpl cs = new StartCheckServiceImpl(new DocumentDAO(db), mock(ExchangeManager.class), hibernate, base.getBean(StartLoyalService.class),
				mock(CashScriptService.class), fp, mock(Bank.class), mock(PaymentSystem.class));
		cs.start();
		ru.vallera.pos.user.UserEntity cashier = new ru.vallera.pos.user.UserEntity();
		cashier.setName("Иванов");
		VikiUserService users = mock(VikiUserService.class);
		when(users.getCurrentUser()).thenReturn(cashier);
		TechProcessImpl tp = new TechProcessImpl(base.getBean(TechProcessEvents.class), cs, base.getBean(CatalogService.class), fp, users,
				mock(Bank.class), mock(PaymentSystem.class), null, mock(ExternalProcessings.class), base.getBean(StartLoyalService.class),
				mock(ExternalLoyaltyModule.class), mock(CustomerDisplay.class), db);
		cs.createSessionCash(new UserEntity().setName("Иванов"));
		// The shift is opened with a listener that declines any retry after an error and ignores
		// status and finish callbacks.
		tp.openShift(new DefaultScenarioListener() {
			public boolean errorTryRepeat(Exception e) {
				return false;
			}

			public void showStatus(String status) {
			}

			public void finish() {
			}
		}, true);

		// the modules the scenarios take from the program's context
		CashDrawerModule drawer = mock(CashDrawerModule.class);
		// The modules context is a child of base, so beans such as CatalogService and
		// TechProcessEvents resolve from the parent. The check service, tech process and printer
		// built above are registered here, so the scenarios and run work on one state.
		GenericApplicationContext context = new GenericApplicationContext();
		context.setParent(base);
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(TechProcessInterface.class, () -> tp);
		context.registerBean(CheckService.class, () -> cs);
		context.registerBean(FiscalPrinter.class, () -> fp);
		context.registerBean(Bank.class, () -> mock(Bank.class));
		context.registerBean(InternetBank.class, () -> mock(InternetBank.class));
		context.registerBean(CashDrawerModule.class, () -> drawer);
		context.registerBean(CardsService.class, () -> new CardsServiceImpl(new CardsDAO(db)));
		// The catalog built here wraps the one start catalog from the base context, cast to its
		// implementation.
		context.registerBean(VikiCatalogServiceImpl.class, () -> new VikiCatalogServiceImpl((StartCatalogServiceImpl) base.getBean(CatalogService.class)), bd -> bd.setInitMethodName("start"));
		context.registerBean(VikiUserService.class, () -> users);
		context.registerBean(HubServerBridge.class, () -> mock(HubServerBridge.class));
		context.refresh();

		// the cashier's screen: the payment dialog is kept, the receipt dialog is closed with the drawer
		DialogManager dialogs = mock(DialogManager.class);
		// Each answer stores the shown entity in a static field; the sale, defer and take-back
		// steps below poll these fields.
		doAnswer(a -> paymentDialog = a.getArgument(0)).when(dialogs).showDialog(any(PaymentDialogEntity.class));
		doAnswer(a -> simpleDialog = a.getArgument(0)).when(dialogs).showDialog(any(SimpleDialogEntity.class));
		doAnswer(a -> inputDialog = a.getArgument(0)).when(dialogs).showInputDialog(any(InputDialogEntity.class));
		doAnswer(a -> selectBox = a.getArgument(0)).when(dialogs).showSelectBox(any());
		// one mock per manager, made once: Mockito's deep stubs are not safe for the UI calls the scenarios make from several threads
		Map<Class<?>, Object> managers = new ConcurrentHashMap<>();
		// Every UI manager method that returns an interface gets one deep-stub mock per return
		// type, cached in managers; other methods get Mockito's defaults.
		GwtUIManager ui = mock(GwtUIManager.class, a -> a.getMethod().getReturnType().isInterface()
				? managers.computeIfAbsent(a.getMethod().getReturnType(), t -> mock(t, Mockito.RETURNS_DEEP_STUBS)) : Mockito.RETURNS_DEFAULTS.answer(a));
		when(ui.getDialogManager()).thenReturn(dialogs);
		PurchaseManager purchaseManager = mock(PurchaseManager.class, Mockito.RETURNS_DEEP_STUBS);

		// the program's scenarios as its loader builds and joins them; the UI parts are the cashier's screen
		Field instance = ScenarioLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Method load = ScenarioLoader.class.getDeclaredMethod("loadScenarios");
		load.setAccessible(true);
		// loadScenarios runs on the singleton loader, so the map is built and joined as at start.
		// It is then stored in the loader's scenarios field as a completed future, so lookups made
		// through the loader return these instances.
		Map<Class, Scenario> scenarios = (Map<Class, Scenario>) load.invoke(instance.get(null));
		Field future = ScenarioLoader.class.getDeclaredField("scenarios");
		future.setAccessible(true);
		future.set(instance.get(null), CompletableFuture.completedFuture(scenarios));
		// the UI comes up once the scenarios exist, as in the program
		UIManager.getInstance().eventCashLoad(ui);
		// DialogManager and PurchaseManager map to the mocks above. Any other @UI field type gets
		// one deep-stub mock, created on first need and shared by every scenario with a field of
		// that type.
		Map<Class, Object> parts = new HashMap<>(Map.of(DialogManager.class, dialogs, PurchaseManager.class, purchaseManager));
		for (Scenario s : scenarios.values()) {
			// The walk goes up to Object so that @UI fields declared in superclasses of the
			// scenarios are filled too.
			for (Class<?> type = s.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (Field f : type.getDeclaredFields()) {
					if (f.isAnnotationPresent(UI.class)) {
						f.setAccessible(true);
						f.set(s, parts.computeIfAbsent(f.getType(), t -> mock(t, Mockito.RETURNS_DEEP_STUBS)));
					}
				}
			}
		}
		PrintCheckScenarioImpl print = (PrintCheckScenarioImpl) scenarios.get(PrintCheckScenario.class);
		// the drawer is closed once the receipt is out
		doAnswer(a -> {
			// The answer must return at once, so closing runs on a new thread. It signals
			// eventCloseDrawer every 100 ms while the print scenario is active, at most 100 times,
			// about 10 s.
			new Thread(() -> {
				for (int i = 0; i < 100 && ScenarioExecutionManager.isScenarioActive(print); i++) {
					print.eventCloseDrawer();
					sleep();
				}
			}).start();
			return null;
		}).when(drawer).startWaitingCloseDrawer();

		// sale: two positions, the cashier types nothing (refused), then 200.00 in cash; the receipt is printed
		tp.addPosition(position("1", "Хлеб", 4000L, 2000L), InsertType.Directory);
		// With quantity counted in thousandths, as the expected lines assume, this check comes to
		// 4000 × 2 + 7000 × 1 = 15000, the sum the sale line must show.
		tp.addPosition(position("2", "Молоко", 7000L, 1000L), InsertType.Directory);
		tp.goToDiscounts();
		tp.goToPayments();
		PurchaseEntity sale = cs.getCheck();
		// The fiscal document count before paying; after the sale it must be exactly one higher,
		// meaning one receipt was printed.
		long docs = fp.getLastFiscalDocumentNumber();
		// The payment scenario runs on another thread because it waits for the cashier;
		// orElse(null) turns an empty result into null, printed as paid=null.
		CompletableFuture<Boolean> paid = CompletableFuture.supplyAsync(() -> Scenario.execute(InputPaymentScenario.class, sale).orElse(null));
		// Polls up to 100 × 100 ms for the scenario to show the payment dialog.
		for (int i = 0; i < 100 && paymentDialog == null; i++) {
			sleep();
		}
		NumericAccumulator input = (NumericAccumulator) paymentDialog.getKeyboardListener();
		// With 0 typed, the cash button must be disabled; emptyRefused records that.
		input.changeSum("0");
		boolean emptyRefused = !paymentDialog.getCashPayment().isEnabled();
		input.changeSum("200");
		// 200 covers the 15000 check (150.00 in hundredths), so the cash payment goes through;
		// paid.get() then waits for the scenario to end.
		paymentDialog.getCashPayment().execute();
		System.out.println("paid=" + paid.get() + ":" + emptyRefused);
		PurchaseEntity read = cs.getPurchaseByID(sale.getId());
		// Expected: Registered, 15000, two positions, one new fiscal document and no open check.
		System.out.println("sale=" + read.getCheckStatus() + ":" + read.getCheckSumEnd() + ":" + read.getPositions().size() + ":"
				+ (fp.getLastFiscalDocumentNumber() == docs + 1) + ":" + cs.checkIsAbsent());

		// refund by the receipt's number: the sale was cash, so the cash goes back without a dialog
		PurchaseEntity refund = cs.addCheckReturn(true, String.valueOf(sale.getNumber()), null);
		tp.goToDiscounts();
		tp.goToPayments();
		System.out.println("refunded=" + Scenario.execute(InputPaymentScenario.class, cs.getCheck()).orElse(null));
		PurchaseEntity readRefund = cs.getPurchaseByID(refund.getId());
		System.out.println("refund=" + readRefund.getCheckStatus() + ":" + readRefund.isRefund() + ":" + readRefund.getCheckSumEnd());

		// cancel: a check with a position is cancelled by the cashier
		tp.addPosition(position("1", "Хлеб", 4000L, 1000L), InsertType.Directory);
		PurchaseEntity cancelled = cs.getCheck();
		Scenario.execute(CancelPurchaseScenario.class);
		System.out.println("cancel=" + cs.getPurchaseByID(cancelled.getId()).getCheckStatus() + ":" + cs.checkIsAbsent());

		// sale mode: the cashier scans a product's barcode and it comes into the check from the catalog
		Path goods = Paths.get("goods.txt").toAbsolutePath();
		// The goods file is written in cp1251 into the working folder; it lists the product whose
		// barcode is scanned below.
		Files.write(goods, Arrays.asList("$$$ADDTAXRATES", "1;НДС 10%;НДС 10%;;1000;2", "$$$ADDTAXGROUPRATES", "1;1;1", "$$$ADDQUANTITY", "1001;4601234567893;Молоко 1л;;89.90;;;;;;;;;;;;1;;;;;;1"), Charset.forName("cp1251"));
		((StartCatalogServiceImpl) base.getBean(CatalogService.class)).eventGoodsFileCreated(goods.toFile(), goods.resolveSibling("goods_processed.txt"));
		// Waits up to 10 s until goods.txt no longer exists, which is taken as the catalog having
		// processed it.
		for (int i = 0; i < 100 && Files.exists(goods); i++) {
			sleep();
		}
		// Sale mode is switched on first so the barcode event reaches the sale scenario.
		ScenarioExecutionManager.switchMode(SaleMode.class);
		EventManager.eventBarcode("4601234567893");
		// Waits up to 10 s for a check holding the scanned position.
		for (int i = 0; i < 100 && (cs.getCheck() == null || cs.getCheck().getPositions().isEmpty()); i++) {
			sleep();
		}
		PositionEntity scanned = cs.getCheck().getPositions().get(0);
		System.out.println("barcode=" + scanned.getName() + ":" + scanned.getPriceStart() + ":" + scanned.getQnty());

		// defer: the cashier defers the check with a comment, then takes it back by the barcode of the defer slip
		SettingsManager.getSettings(CashSettings.class).setUseDefer(true);
		PurchaseEntity deferred = cs.getCheck();
		// onDefer runs on another thread because it waits on the comment dialog and then on the
		// confirmation.
		CompletableFuture<Void> deferring = CompletableFuture.runAsync(EventManager::onDefer);
		for (int i = 0; i < 100 && inputDialog == null; i++) {
			sleep();
		}
		KeyboardAccumulator comment = (KeyboardAccumulator) inputDialog.getKeyboardListener();
		comment.applyString("заберу вечером");
		comment.applyAction();
		// Waits until a simple dialog is shown whose left action exists and is enabled, then
		// presses it.
		for (int i = 0; i < 100 && !(simpleDialog != null && simpleDialog.getLeftAction().map(a -> a.enabledProperty().get()).orElse(false)); i++) {
			sleep();
		}
		simpleDialog.getLeftAction().get().execute();
		// get() waits for the defer job to finish and rethrows any failure before the stored check
		// is read.
		deferring.get();
		PurchaseEntity stored = cs.getPurchaseByID(deferred.getId());
		System.out.println("deferred=" + stored.getCheckStatus() + ":" + stored.getExtData(PurchaseExtDataKey.DEFER_COMMENT) + ":" + cs.checkIsAbsent());
		// The slip barcode is rebuilt from the stored check's cash number, shift number, check
		// number and creation date, then scanned.
		EventManager.eventBarcode(new DocumentNumber(stored.getShift().getCashNum(), stored.getShift().getNumShift(), stored.getNumber(),
				DateConverters.toLocalDateTime(stored.getDateCreate()).toLocalDate()).getBarcode());
		// Within about 10 s a check must be current again. If a select box appears, the item with
		// Deferred in its title is run and the field is cleared, so the same box is not handled
		// twice.
		for (int i = 0; i < 100 && cs.getCheck() == null; i++) {
			if (selectBox != null) {
				// several checks carry this number in the shift: the cashier picks the deferred one
				Field items = SelectBoxEntity.class.getDeclaredField("items");
				items.setAccessible(true);
				((java.util.List<RunnableSettingsItem>) items.get(selectBox)).stream().filter(item -> item.getTitleText().contains("Deferred"))
						.findFirst().ifPresent(item -> item.getOnAction().run());
				selectBox = null;
			}
			sleep();
		}
		// Expected: the current check's sale purchase is the deferred check, it has one position,
		// and the current scenario is the defer mode.
		System.out.println("takenBack=" + cs.getCheck().getSalePurchase().getId().equals(deferred.getId()) + ":" + cs.getCheck().getPositions().size()
				+ ":" + ScenarioExecutionManager.getCurrentScenario().map(sc -> sc instanceof DeferMode).orElse(false));
	}

	/**
	 * The 100 ms pause used by every polling loop, so a loop of 100 tries waits about 10 s; an
	 * interrupt is re-flagged rather than thrown.
	 */
	private static void sleep() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Builds a position outside the catalog; the barcode is 460000000000 followed by the item, so
	 * item 1 gives 4600000000001, and price and quantity pass through unchanged.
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

	@BeforeAll
	static void runCashDesk(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_purchase_scenarios_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		ClassLoader loader = PurchaseScenariosJobTest.class.getClassLoader();
		// The child gets the parent's class path, taken from the URLClassLoader's URLs where there
		// is one, otherwise from java.class.path. Each entry is made absolute because the child's
		// working folder is the temp dir.
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		// The child runs headless with the temp folder as its working folder, so the files the
		// printer and settings keep in the working folder stay out of the project.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", cp, PurchaseScenariosJobTest.class.getName(), properties.toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Closing stdin, with stderr already merged into stdout, leaves one stream to read.
		p.getOutputStream().close();
		// readAllBytes returns once the child closes its output; a non-zero exit code fails the
		// setup with the output as message.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	@AfterAll
	static void dropDatabase() {
		// Drops the database named in the properties file, ending its open connections first.
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void cashSaleIsPaidPrintedAndStoredAndAnEmptyAmountIsRefused() {
		// paid=true:true means the payment succeeded and the empty amount was refused.
		assertTrue(out.contains("paid=true:true\n"), out);
		// The trailing newline makes the match end at the line's end, so a longer value such as
		// 150000 would not pass.
		assertTrue(out.contains("sale=Registered:15000:2:true:true\n"), out);
	}

	@Test
	void refundByReceiptGivesTheCashBack() {
		assertTrue(out.contains("refunded=true\n"), out);
		// The refund line carries the status, the refund flag and the same 15000 sum as the sale.
		assertTrue(out.contains("refund=Registered:true:15000\n"), out);
	}

	@Test
	void scannedBarcodeAddsTheCatalogProduct() {
		// The scanned product comes back with price 8990 and quantity 1000, which is one piece in
		// thousandths.
		assertTrue(out.contains("barcode=Молоко 1л:8990:1000\n"), out);
	}

	@Test
	void deferredCheckIsTakenBackByTheSlipBarcode() {
		// The deferred check keeps the typed comment, and no check stays open after deferring.
		assertTrue(out.contains("deferred=Deferred:заберу вечером:true\n"), out);
		assertTrue(out.contains("takenBack=true:1:true\n"), out);
	}

	@Test
	void cancelledCheckIsStoredCancelled() {
		// The cancelled check is stored as Cancelled and no check stays open.
		assertTrue(out.contains("cancel=Cancelled:true\n"), out);
	}
}
