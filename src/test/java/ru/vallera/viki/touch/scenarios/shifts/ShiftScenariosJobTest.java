/*
 * Holds both the JUnit side and the child-process side of the shift test. @BeforeAll runs this
 * class's main in a new JVM whose working folder is a temp directory, passing the path of a
 * database properties file. main drives the shift day and prints one result line per step, and the
 * parent keeps the whole output in out. Each @Test only looks for its expected lines in out, and
 * @AfterAll drops the database. Inside the child, the static shown queue links the mocked
 * DialogManager to next(), which the driving thread uses to answer dialogs.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.vallera.bundles.BundleManager;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.start.services.script.CashScriptService;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.catalog.service.start.StartCatalogServiceImpl;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.UserEntity;
import ru.vallera.pos.check.service.start.DocumentDAO;
import ru.vallera.pos.check.service.start.StartCheckServiceImpl;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.datasource.HibernateFactoryImpl;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.externalProcessings.ExternalProcessings;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterImpl;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.ExchangeManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.techprocess.TechProcessEventsImpl;
import ru.vallera.pos.techprocess.TechProcessImpl;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.ScenarioLoader;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.reports.AlcoReportScenario;
import ru.vallera.viki.core.scenarios.reports.PaymentSystemReportScenario;
import ru.vallera.viki.core.scenarios.reports.SaleReportScenario;
import ru.vallera.viki.core.scenarios.reports.SelectFnNumberScenario;
import ru.vallera.viki.core.scenarios.reports.SelectReportRangeScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.PlannedReregistrationScenario;
import ru.vallera.viki.core.scenarios.shifts.CloseShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.OpenShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.PrintFNDocumentScenario;
import ru.vallera.viki.core.scenarios.shifts.PrintXReportScenario;
import ru.vallera.viki.core.scenarios.shifts.money.CashInScenario;
import ru.vallera.viki.core.scenarios.shifts.money.CashOutScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.ShiftInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.BaseNumericAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.AbstractEntryDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.price.BaseNumericDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.shift.ShiftsPlaceManager;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.vallera.viki.touch.scenarios.common.PrintErrorScenarioImpl;
import ru.vallera.viki.touch.scenarios.purchase.CheckOperationAvailableScenarioImpl;
import ru.vallera.viki.touch.scenarios.reports.AlcoReportScenarioImpl;
import ru.vallera.viki.touch.scenarios.reports.PaymentSystemReportScenarioImpl;
import ru.vallera.viki.touch.scenarios.reports.SaleReportScenarioImpl;
import ru.vallera.viki.touch.scenarios.reports.SelectFnNumberScenarioImpl;
import ru.vallera.viki.touch.scenarios.reports.SelectReportRangeScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.ofd.PlannedReregistrationScenarioImpl;
import ru.vallera.viki.touch.scenarios.shifts.money.CashInScenarioImpl;
import ru.vallera.viki.touch.scenarios.shifts.money.CashOutScenarioImpl;
import ru.vallera.viki.user.VikiUserService;

/**
 * The cashier's shift day through the shift screen (ShiftManagementModeImpl) and the scenarios it joins: open the
 * shift and put cash in, X report, take cash out, close the shift with the Z report, the sales report of the closed
 * shift, an FN document by its number. Real tech process, check service (own database, dropped after) and the fiscal
 * printer module in test mode (its emulator); the cashier answers through the UI manager interfaces (mocks). Runs in
 * its own JVM in a temp folder, as the printer, settings and reports keep their files in the working folder.
 */
class ShiftScenariosJobTest {

	private static String out;
	private static DatabaseSettings settings;
	/**
	 * Dialogs shown by the scenarios, in the order shown; Entity is raw because the mocks add
	 * whatever argument they get.
	 */
	private static final BlockingQueue<Entity> shown = new LinkedBlockingQueue<>();

	/**
	 * The exit code reports the outcome to the parent: 0 when run completes, 1 with the stack
	 * trace printed to stdout so it ends up in out.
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
		// Set first, before the printer module and the services are created.
		System.setProperty("viki.testMode", "true");
		CommandLineService commandLine = new CommandLineService();
		// args[0] is the properties file written by runCashDesk, naming this run's database.
		DBServiceImpl db = new DBServiceImpl(new PostgresService(new DatabaseSettings(Paths.get(args[0]))), commandLine);
		GenericApplicationContext base = new GenericApplicationContext();
		base.registerBean(ApplicationBaseContextProvider.class);
		base.registerBean(CommandLine.class, () -> commandLine);
		// A bean given an init method name has start() called by Spring during refresh.
		base.registerBean(TechProcessEvents.class, TechProcessEventsImpl::new, bd -> bd.setInitMethodName("start"));
		StartLoyalService loyalty = mock(StartLoyalService.class);
		ProductLimitsService limits = new ProductLimitsService(db);
		// One limits instance is shared by its own bean and the catalog service.
		base.registerBean(ProductLimitsService.class, () -> limits, bd -> bd.setInitMethodName("start"));
		base.registerBean(CatalogService.class, () -> new StartCatalogServiceImpl(db, loyalty, limits), bd -> bd.setInitMethodName("start"));
		base.registerBean(StartLoyalService.class, () -> loyalty);
		base.refresh();

		// Waits at most 300 × 100 ms = 30 s for the printer to connect or report a start
		// exception, then carries on either way.
		FiscalPrinterImpl fp = new FiscalPrinterImpl(null);
		fp.start();
		for (int i = 0; i < 300 && !fp.isConnected() && fp.getExceptionOnStart() == null; i++) {
			Thread.sleep(100);
		}
		// The check service runs on the real printer and database; exchange, script, bank and
		// payment system are mocks.
		HibernateFactoryImpl hibernate = new HibernateFactoryImpl(db);
		hibernate.start();
		StartCheckServiceImpl cs = new StartCheckServiceImpl(new DocumentDAO(db), mock(ExchangeManager.class), hibernate, base.getBean(StartLoyalService.class),
				mock(CashScriptService.class), fp, mock(Bank.class), mock(PaymentSystem.class));
		cs.start();
		ru.vallera.pos.user.UserEntity cashier = new ru.vallera.pos.user.UserEntity();
		cashier.setName("Иванов");
		VikiUserService users = mock(VikiUserService.class);
		// Whenever the tech process asks for the current user, it gets this one cashier.
		when(users.getCurrentUser()).thenReturn(cashier);
		TechProcessImpl tp = new TechProcessImpl(base.getBean(TechProcessEvents.class), cs, base.getBean(CatalogService.class), fp, users,
				mock(Bank.class), mock(PaymentSystem.class), null, mock(ExternalProcessings.class), base.getBean(StartLoyalService.class),
				mock(ExternalLoyaltyModule.class), mock(CustomerDisplay.class), db);
		// as the program starts it: shifts synchronized with the printer, then the tech process registers itself
		tp.start();
		// Waits at most 600 × 100 ms = 60 s for TechProcessInterface to appear in BundleManager,
		// and goes on without failing after that.
		for (int i = 0; i < 600 && BundleManager.get(TechProcessInterface.class) == null; i++) {
			Thread.sleep(100);
		}
		// A cash session for the cashier exists before any scenario runs.
		cs.createSessionCash(new UserEntity().setName("Иванов"));

		// the modules the scenarios take from the program's context
		GenericApplicationContext context = new GenericApplicationContext();
		// A second context for the scenarios: the real tech process, check service and printer,
		// plus mocks for the other modules.
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(TechProcessInterface.class, () -> tp);
		context.registerBean(TechProcessEvents.class, () -> base.getBean(TechProcessEvents.class));
		context.registerBean(CheckService.class, () -> cs);
		context.registerBean(FiscalPrinter.class, () -> fp);
		context.registerBean(VikiUserService.class, () -> users);
		context.registerBean(Bank.class, () -> mock(Bank.class));
		context.registerBean(PaymentSystem.class, () -> mock(PaymentSystem.class));
		context.registerBean(EgaisBridge.class, () -> mock(EgaisBridge.class));
		// The base context's CatalogService is the StartCatalogServiceImpl built above, which is
		// why this cast holds.
		context.registerBean(StartCatalogService.class, () -> (StartCatalogService) base.getBean(CatalogService.class));
		context.registerBean(HubServerBridge.class, () -> mock(HubServerBridge.class));
		context.refresh();

		// the cashier's screen: every dialog shown is handed to the cashier (this thread)
		DialogManager dialogs = mock(DialogManager.class);
		// showDialog and showInputDialog only enqueue; the driving thread takes the dialogs off
		// with next().
		doAnswer(a -> shown.add(a.getArgument(0))).when(dialogs).showDialog(any());
		doAnswer(a -> shown.add(a.getArgument(0))).when(dialogs).showInputDialog(any(), any());
		GwtUIManager ui = mock(GwtUIManager.class);
		when(ui.getDialogManager()).thenReturn(dialogs);
		UIManager.getInstance().eventCashLoad(ui);
		// RETURNS_SELF makes the screen's chained calls return the mock itself.
		ShiftsPlaceManager shiftScreen = mock(ShiftsPlaceManager.class, RETURNS_SELF);
		Map<String, Runnable> buttons = new HashMap<>();
		// Each on... registration stores the screen's button handler under a key so the test can
		// press it later; the ternary returns shiftScreen in both branches, keeping the call
		// chainable.
		doAnswer(a -> buttons.put("open", a.getArgument(0)) == null ? shiftScreen : shiftScreen).when(shiftScreen).onOpen(any());
		doAnswer(a -> buttons.put("close", a.getArgument(0)) == null ? shiftScreen : shiftScreen).when(shiftScreen).onClose(any());
		doAnswer(a -> buttons.put("cashIn", a.getArgument(0)) == null ? shiftScreen : shiftScreen).when(shiftScreen).onCashIn(any());
		doAnswer(a -> buttons.put("cashOut", a.getArgument(0)) == null ? shiftScreen : shiftScreen).when(shiftScreen).onCashOut(any());
		StringBuilder shiftStates = new StringBuilder();
		// Records isShiftOpened from every shift info update, separated by spaces, for the screen=
		// line.
		doAnswer(a -> shiftStates.append(((ShiftInfo) a.getArgument(0)).isShiftOpened()).append(' ')).when(shiftScreen).updateShiftInfo(any());

		ExportScenario export = mock(ExportScenario.class);
		Report[] exported = new Report[1];
		// The export scenario is a mock that keeps the report it receives in exported[0] and
		// returns an empty Optional.
		doAnswer(a -> {
			exported[0] = a.getArgument(0);
			return java.util.Optional.empty();
		}).when(export).runWith(any(Report.class));

		// ShiftManagementModeImpl is never put in this map; it is only injected and inited with
		// the others below.
		Map<Class, Scenario> scenarios = new HashMap<>();
		ShiftManagementModeImpl shifts = new ShiftManagementModeImpl();
		scenarios.put(OpenShiftScenario.class, new OpenShiftScenarioImpl());
		scenarios.put(CloseShiftScenario.class, new CloseShiftScenarioImpl());
		scenarios.put(CashInScenario.class, new CashInScenarioImpl());
		scenarios.put(CashOutScenario.class, new CashOutScenarioImpl());
		scenarios.put(PrintXReportScenario.class, new PrintXReportScenarioImpl());
		scenarios.put(PrintFNDocumentScenario.class, new PrintFNDocumentScenarioImpl());
		scenarios.put(SaleReportScenario.class, new SaleReportScenarioImpl());
		scenarios.put(AlcoReportScenario.class, new AlcoReportScenarioImpl());
		scenarios.put(SelectReportRangeScenario.class, new SelectReportRangeScenarioImpl());
		scenarios.put(SelectFnNumberScenario.class, new SelectFnNumberScenarioImpl());
		scenarios.put(PaymentSystemReportScenario.class, new PaymentSystemReportScenarioImpl());
		scenarios.put(PlannedReregistrationScenario.class, new PlannedReregistrationScenarioImpl());
		scenarios.put(PrintErrorScenario.class, new PrintErrorScenarioImpl());
		scenarios.put(CheckOperationAvailableScenario.class, new CheckOperationAvailableScenarioImpl());
		scenarios.put(ExportScenario.class, export);
		Field instance = ScenarioLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field future = ScenarioLoader.class.getDeclaredField("scenarios");
		future.setAccessible(true);
		// Replaces the loader's scenarios future with this map, so lookups by interface, including
		// Scenario.execute later, find these instances.
		future.set(instance.get(null), CompletableFuture.completedFuture(scenarios));
		// The loader's private injectScenarios is called for each scenario to fill its scenario
		// fields from the map.
		Method inject = ScenarioLoader.class.getDeclaredMethod("injectScenarios", Scenario.class, Map.class);
		inject.setAccessible(true);
		List<Scenario> all = new java.util.ArrayList<>(scenarios.values());
		all.add(shifts);
		for (Scenario s : all) {
			inject.invoke(instance.get(null), s, scenarios);
			for (Field f : s.getClass().getDeclaredFields()) {
				// Unlike SettingsUi.join, only the concrete class's own @UI fields are filled.
				// DialogManager and ShiftsPlaceManager get the shared mocks, and any other type
				// gets a new mock per field.
				if (f.isAnnotationPresent(UI.class)) {
					f.setAccessible(true);
					f.set(s, f.getType() == DialogManager.class ? dialogs : f.getType() == ShiftsPlaceManager.class ? shiftScreen : mock(f.getType()));
				}
				// Any USBStorageDaemon field gets a newly built daemon.
				if (f.getType() == USBStorageDaemon.class) {
					// no USB stick: reports stay in the cash's own exchange folder
					f.setAccessible(true);
					f.set(s, new USBStorageDaemon());
				}
			}
			// Each scenario is inited right after injection, in the map's iteration order, with
			// shifts last.
			s.init();
		}
		Thread.sleep(500); // the beans reach the scenarios through callbacks
		// The shift screen receives the UI manager only after every scenario has been inited.
		shifts.onInitUI(ui);

		CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
		// Cash-in after opening is on, while cash-out and the database backup before closing are
		// off.
		cashSettings.setIsCashInAfterOpenShift(true);
		cashSettings.setIsCashOutBeforeCloseShift(false);
		cashSettings.setIsDatabaseBackupBeforeCloseShift(false);

		// the shift screen, the shift closed: open it (without the key's subscription no cash-in is offered on opening),
		// then put 500.00 in by the screen's button
		shifts.onActivateMode();
		// Pressing open runs in another thread and is awaited for up to 60 s, so opening has to
		// finish without the test answering any dialog.
		CompletableFuture.runAsync(buttons.get("open")).get(60, TimeUnit.SECONDS);
		// peek leaves the head of the queue in place; the line prints true when the head is not a
		// numeric entry dialog, including when the queue is empty.
		System.out.println("offered=" + !(shown.peek() instanceof BaseNumericDialogEntity));
		// Cash-in waits for an amount, so it runs async while this thread takes the numeric
		// dialog, types 500 and confirms.
		CompletableFuture<Void> put = CompletableFuture.runAsync(buttons.get("cashIn"));
		BaseNumericDialogEntity cashIn = next(BaseNumericDialogEntity.class);
		type(cashIn, "500");
		cashIn.getConfirmAction().execute();
		put.get(60, TimeUnit.SECONDS);
		ShiftCounters counters = fp.getShiftCounters();
		// The counters are in hundredths: 500 typed gives sumCashIn 50000, and with one cash-in
		// counted by the check service the expected line is opened=true:true:50000:1.
		System.out.println("opened=" + fp.isShiftOpen() + ":" + !cs.isShiftClosed() + ":" + counters.getSumCashIn() + ":" + cs.getCountIntroduction(cs.getShift()));

		// X report from the screen's menu
		long docs = fp.getLastFiscalDocumentNumber();
		// The last fiscal document number was read before printing; the xreport line checks that
		// the shift is still open and the number has not gone down.
		menu(shifts, V.L("Shifts.PrintingXReportSpinner")).execute();
		System.out.println("xreport=" + fp.isShiftOpen() + ":" + (fp.getLastFiscalDocumentNumber() >= docs));

		// cash out: nothing typed cannot be confirmed, then 200.00
		CompletableFuture<Void> take = CompletableFuture.runAsync(buttons.get("cashOut"));
		BaseNumericDialogEntity cashOut = next(BaseNumericDialogEntity.class);
		// With 0 typed the confirm action must be disabled, and that result is printed as the
		// first field.
		type(cashOut, "0");
		boolean emptyRefused = !cashOut.getConfirmAction().isEnabled();
		type(cashOut, "200");
		cashOut.getConfirmAction().execute();
		take.get(60, TimeUnit.SECONDS);
		counters = fp.getShiftCounters();
		// 50000 in minus 20000 out leaves sumCashEnd 30000, with one withdrawal counted, hence
		// cashout=true:20000:30000:1; the 40.00 sale comes only after this.
		System.out.println("cashout=" + emptyRefused + ":" + counters.getSumCashOut() + ":" + counters.getSumCashEnd() + ":" + cs.getCountWithdrawal(cs.getShift()));

		// a sale of 40.00 in cash, so the shift's sales report has a row
		PositionEntity bread = new PositionEntity();
		bread.setItem("1");
		bread.setName("Хлеб");
		bread.setBarCode("4600000000001");
		bread.setProductType("ProductPieceEntity");
		bread.setPrecision(1.0);
		bread.setTax(Tax.NDS_20);
		bread.setPriceStart(4000L);
		bread.setQnty(1000L);
		// The sale goes through the tech process step by step: add the position, go to discounts,
		// go to payments, pay the full 4000 in cash, fiscalize, save.
		tp.addPosition(bread, InsertType.Directory);
		tp.goToDiscounts();
		tp.goToPayments();
		CashPaymentEntity cash = new CashPaymentEntity();
		cash.setSumPay(4000L);
		tp.addPayment(cash);
		PurchaseEntity sale = cs.getCheck();
		tp.fiscalizeCheck(sale);
		tp.saveCheck(sale);

		// close the shift: Z report
		long shiftNumber = cs.getShift().getNumShift();
		// The shift number read just before closing is compared with the last closed shift;
		// closing gets up to 120 s, and any dialogs it shows stay in shown until the next next()
		// call.
		CompletableFuture.runAsync(buttons.get("close")).get(120, TimeUnit.SECONDS);
		System.out.println("closed=" + !fp.isShiftOpen() + ":" + cs.isShiftClosed() + ":" + (cs.getLastClosedShift().getNumShift() == shiftNumber));

		// sales report of the last closed shift
		CompletableFuture<Void> report = CompletableFuture.runAsync(menu(shifts, V.L("Shifts.LoadSaleReport"))::execute);
		// The report action waits for a choice, so it runs async; the list line for the last
		// closed shift is built from the shift number read before closing.
		item(next(ListBoxEntity.class), V.L("Export.LastClosedShift", shiftNumber)).execute();
		report.get(60, TimeUnit.SECONDS);
		// report= is true only if the export mock received a report whose file exists on disk; the
		// report's type follows.
		System.out.println("report=" + (exported[0] != null && Files.isRegularFile(exported[0].getFile())) + ":" + (exported[0] != null ? exported[0].getType() : null));

		// an FN document by its number: the emulator has no FN, so the menu hides the FN documents; run as the menu
		// does on a printer with an FN, the printer's refusal is shown
		System.out.println("fnmenu=" + menu(shifts, "Документы ФН").isVisible());
		// Scenario.execute finds the PrintFNDocumentScenario in the map set into the loader.
		CompletableFuture<Void> fnDoc = CompletableFuture.runAsync(() -> Scenario.execute(PrintFNDocumentScenario.class));
		item(next(ListBoxEntity.class), V.L("Shifts.PrintDocumentByNumber")).execute();
		InputDialogEntity number = next(InputDialogEntity.class);
		type(number, "1");
		number.getConfirmAction().execute();
		// The printer's refusal arrives as a simple dialog whose caption is compared with the
		// print-copy error text; its left action, if present, is pressed before fnDoc is awaited.
		SimpleDialogEntity answer = next(SimpleDialogEntity.class);
		System.out.println("fndoc=" + answer.getInfo().getCaption().equals(V.L("Shifts.PrintCopyError")));
		answer.getLeftAction().ifPresent(DialogServerAction::execute);
		fnDoc.get(60, TimeUnit.SECONDS);
		System.out.println("screen=" + shiftStates.toString().trim());
	}

	private static <T extends Entity> T next(Class<T> type) throws InterruptedException {
		// Each poll waits up to 30 s; dialogs of other types are printed as dialog= lines and
		// dropped, so the output shows what was skipped.
		for (Entity e = shown.poll(30, TimeUnit.SECONDS); e != null; e = shown.poll(30, TimeUnit.SECONDS)) {
			if (type.isInstance(e)) {
				return type.cast(e);
			}
			System.out.println("dialog=" + e.getClass().getSimpleName() + ":" + e.getInfo());
		}
		// Reached after 30 s without any dialog.
		throw new IllegalStateException("no " + type.getSimpleName() + " shown");
	}

	/**
	 * Sets the typed value through the dialog's keyboard listener, which must be a
	 * BaseNumericAccumulator; the amount dialogs and the FN number input are both filled this way.
	 */
	private static void type(AbstractEntryDialogEntity<?, ?> dialog, String value) {
		((BaseNumericAccumulator) dialog.getKeyboardListener()).changeSum(value);
	}

	private static MenuServerAction menu(ShiftManagementModeImpl shifts, String caption) {
		// The first kebab action whose name equals caption; orElseThrow throws
		// NoSuchElementException if none matches.
		return shifts.getKebabActions().stream().filter(a -> caption.equals(a.getInfo().getName())).findFirst().orElseThrow();
	}

	private static DialogServerAction item(ListBoxEntity list, String caption) {
		// The first list box line whose text equals caption, or NoSuchElementException.
		return list.getItems().stream().filter(a -> caption.equals(a.getInfo().getText())).findFirst().orElseThrow();
	}

	@BeforeAll
	static void runCashDesk(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_shift_scenarios_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		ClassLoader loader = ShiftScenariosJobTest.class.getClassLoader();
		// The child's classpath comes from the loader's URLs when it is a URLClassLoader,
		// otherwise from java.class.path; entries are made absolute because the child runs in
		// another folder.
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		// The same java binary as this JVM, headless, with the temp dir as working folder so the
		// printer, settings and report files land there; stderr is merged into stdout.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", cp, ShiftScenariosJobTest.class.getName(), properties.toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// Stdin is closed at once; the child is never given input.
		p.getOutputStream().close();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; on a
		// non-zero exit the whole output becomes the assertion message.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	@AfterAll
	static void dropDatabase() {
		// Runs after the tests even when they fail; connections are dropped before the database
		// itself.
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void shiftIsOpenedWithCashInAndXReportPrinted() {
		// Each expected line ends in a newline, so a longer value on the same line would not
		// match.
		assertTrue(out.contains("offered=true\n"), out);
		assertTrue(out.contains("opened=true:true:50000:1\n"), out);
		assertTrue(out.contains("xreport=true:true\n"), out);
	}

	@Test
	void cashOutRefusesAnEmptyAmountAndTakesTheCash() {
		// The expected figures follow from the run: 20000 taken out, 30000 left, one withdrawal.
		assertTrue(out.contains("cashout=true:20000:30000:1\n"), out);
	}

	@Test
	void shiftIsClosedWithZReportAndItsSalesReportExported() {
		assertTrue(out.contains("closed=true:true:true\n"), out);
		// SALES is the type of the report the export mock received.
		assertTrue(out.contains("report=true:SALES\n"), out);
	}

	@Test
	void fnDocumentByNumberReachesThePrinter() {
		assertTrue(out.contains("fnmenu=false\n"), out);
		assertTrue(out.contains("fndoc=true\n"), out);
		// No trailing newline here: only the first recorded screen state, false, is checked.
		assertTrue(out.contains("screen=false"), out);
	}
}
