/*
 * Boots the cash register UI and wires the UI managers to EventManager. init collects settings and
 * registers callbacks that fill the service fields whenever their beans appear. executeWith then
 * takes one of three paths: the factory test when the system is not activated, the first-start
 * wizard when setup is incomplete, or the normal start. The normal start loads daemons, the
 * header, catalog tiles, the purchase screen and the price keypad accumulator, then switches to
 * LoginMode. A RecoveryException caught in executeWith sends the flow to recovery mode. The
 * accumulator field is shared between initSummarizeCash and updateMaxCheckAmount.
 */
package ru.vallera.viki.touch.scenarios.loader;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.utils.PhoneUtils;
import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.common.LoginMode;
import ru.vallera.viki.core.scenarios.common.PanicScenario;
import ru.vallera.viki.core.scenarios.loader.FiscalPrinterAvailableCheckingScenario;
import ru.vallera.viki.core.scenarios.loader.LoaderScenario;
import ru.vallera.viki.core.scenarios.loader.first.ConnectToKabinetWizardScenario;
import ru.vallera.viki.core.scenarios.loader.first.FirstStartWizardScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.FactoryTestScenario;
import ru.vallera.viki.core.scenarios.recovery.RecoveryMode;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.core.client.dto.PurchaseInitInfo;
import ru.vallera.viki.gwt.core.client.dto.PurchaseTotals;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderEntity;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.purchase.PurchaseInitEntity;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;
import ru.vallera.viki.gwt.entities.summarize.SummarizeAccumulator;
import ru.vallera.viki.gwt.entities.summarize.SummarizeEntity;
import ru.vallera.viki.gwt.main.CoreManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.main.keyboard.LongPressExecutor;
import ru.vallera.viki.gwt.main.keyboard.VikiKeyboard;
import ru.vallera.viki.gwt.main.keyboard.keys.KeySequenceFactory;
import ru.vallera.viki.gwt.places.common.HeaderManager;
import ru.vallera.viki.gwt.places.common.PanicPlaceManager;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.gwt.places.sale.TilesManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.FMDiscoveryInLoadingModeStep;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.header.status.InfoStatusItem;
import ru.cynelin.scanner.SerialBarcodeScanner;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.services.comproxy.CynelinAgentService;
import ru.cynelin.start.services.mission_control.RecoveryException;
import ru.cynelin.start.services.mission_control.StartProblem;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Now;

public class LoaderScenarioImpl implements LoaderScenario {

	private static final Logger log = LoggerFactory.getLogger(LoaderScenarioImpl.class);

	// Модули БД
	private CatalogTileModel catalogTileModel;
	/**
	 * Assigned by the callback registered in init, so it stays null until the CheckService bean
	 * becomes available.
	 */
	private CheckService cs;
	private StartSettings startSettings;
	private CashSettings cashSettings;
	/**
	 * Read in the normal start path; that path dereferences it, so the bean must have been
	 * delivered by then.
	 */
	private HubServerBridge hub;

	// Менеджеры отображения
	@UI private CoreManager coreManager;
	@UI private StatusManager statusManager;
	@UI private TilesManager tilesManager;
	@UI private HeaderManager headerManager;
	@UI private PurchaseManager purchaseManager;
	@UI private PanicPlaceManager panicManager;
	@UI private DialogManager dialogManager;

	// Загружаемые сценарии
	@Use private FactoryTestScenario factoryTestScenario;
	@Use private FirstStartWizardScenario firstStartWizardScenario;
	@Use private FiscalPrinterAvailableCheckingScenario fiscalPrinterAvailableCheckingScenario;
	@Use private PanicScenario panicScenario;
	@Use private RecoveryMode recoveryMode;
	@Use private ConnectToKabinetWizardScenario connectToKabinetWizardScenario;

	// Сервисы
	private StartLoyalService ls;

	/**
	 * Аккумулятор суммы (набираемой на клавиатуре)
	 */
	private SummarizeAccumulator accumulator;

	@Override
	public void init() {
		// Errors raised on CoreExecutor threads go to the running scenario execution, if there is
		// one, instead of being lost on that thread.
		CoreExecutor.setOnErrorInThread(this::onCoreExecutorException);
		// Each callback stores its bean in a field when the bean appears; initHead checks
		// catalogTileModel for null, while initGoodsCatalog and initPurchase use their fields
		// directly.
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, vc -> catalogTileModel = vc.getCatalogTileModel());
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
		VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, it -> ls = it);
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		// The agent service is stopped as soon as its bean is available; no reference to it is
		// kept.
		VikiBundleManager.getBeanWhenAvailable(CynelinAgentService.class, CynelinAgentService::stopCynelinAgent);
		startSettings = SettingsManager.getSettings(StartSettings.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
	}

	/**
	 * Does nothing when no scenario execution is current.
	 */
	private void onCoreExecutorException(Throwable e) {
		ScenarioExecutionManager.getCurrentExecution().ifPresent(execution -> execution.onFinishWithError(e));
	}

	@Override
	public void executeWith(RuntimeException exception) {
		try {

			// Rethrowing inside the try sends a passed-in RecoveryException down the same recovery
			// path as one raised during start; any other RuntimeException leaves this method
			// unchanged.
			if (exception != null) {
				throw exception;
			}

			statusManager.updateTime(Now.localTime());
			// The keyboard is wired before the branch, so the factory test, the wizard and the
			// normal start all get input events.
			initKeyboard();
			if (!StartSystemInfo.isActivated()) {
				loadFactoryTest();
			} else if (!startSettings.isFirstSetupComplete()) {
				DaemonManager.loadFirstStartDaemons();
				StartSystemInfo.setSuccessfulStart();
				firstStartWizardScenario.run();
			} else {
				// Only the normal start path clears these discovery temp files.
				FMDiscoveryInLoadingModeStep.deleteTempFiles();
				// On the first start after an update, the version is shown in the status bar and
				// the cash temp directory is removed; a delete failure is only logged, so the
				// start continues.
				if (StartSystemInfo.isFirstStartAfterUpdate()) {
					statusManager.addStatus(InfoStatusItem.FIRST_START_AFTER_UPDATE, StartProductInfo.getInstance().getShortVersionWithProductName());
					try {
						if (Files.isDirectory(StartConstants.CASH_TEMP)) {
							FileUtils.deleteDirectory(StartConstants.CASH_TEMP.toFile());
						}
					} catch (IOException e) {
						log.error("Unable to delete temp directory", e);
					}
				}
				if (StartSystemInfo.isNotAsAdministratorRunning()) {
					statusManager.addTemporaryStatus(AlertStatusItem.NOT_ADMIN_MODE);
				}
				// loadModel comes before setSuccessfulStart, so an exception while loading the
				// model leaves the start unmarked.
				initScreenSaver();
				loadModel();
				StartSystemInfo.setSuccessfulStart();
				// A standalone product not yet registered on the hub runs the cabinet connection
				// wizard before the printer check.
				if (StartProductInfo.getInstance().isStandalone() && !hub.isRegistered()) {
					connectToKabinetWizardScenario.run();
				}
				fiscalPrinterAvailableCheckingScenario.run();

				// The after-update status added above is removed only once switchMode has
				// returned.
				ScenarioExecutionManager.switchMode(LoginMode.class);
				statusManager.removeStatus(InfoStatusItem.FIRST_START_AFTER_UPDATE);
			}
		} catch (RecoveryException e) {
			log.error("Error on start cash", e);
			loadRecoveryMode(e.getProblem());
		}
	}

	/**
	 * Sets up the panic executor and header first so the recovery screens have them, loads the
	 * factory daemon set, and activates recovery mode before handing it the problem.
	 */
	private void loadRecoveryMode(StartProblem problem) {
		initPanicService();
		initHead();
		DaemonManager.loadFactoryDaemons();

		recoveryMode.activate();
		recoveryMode.executeWith(problem);
	}

	/**
	 * Same preparation as recovery, plus the screensaver, followed by the factory test scenario.
	 */
	private void loadFactoryTest() {
		initPanicService();
		initHead();
		initScreenSaver();
		DaemonManager.loadFactoryDaemons();

		factoryTestScenario.run();
	}

	private void initKeyboard() {
		VikiKeyboard keyboard = new VikiKeyboard();
		// Each input callback forwards to EventManager in a named CoreExecutor task, so the
		// keyboard callback itself does not wait for the handling.
		keyboard.onBarcode(barcode -> CoreExecutor.runAsync(() -> EventManager.eventBarcode(barcode), "EventBarcode"));
		keyboard.onMSR((msr1, msr2) -> CoreExecutor.runAsync(() -> EventManager.eventMSR(msr1, msr2), "EventMSR"));
		keyboard.onRawKey(rawkey -> CoreExecutor.runAsync(() -> EventManager.eventRawKey(rawkey), "EventRawKey"));
		// On copy, the copy event runs first; a separate task then reads the clipboard 500 ms
		// later to build the toast, not at the moment of the event.
		keyboard.onCopy(() -> CoreExecutor.runAsync(() -> {
			EventManager.eventCopy();
			CoreExecutor.runAsync(() -> {
				ThreadUtils.sleep(500L);
				showCopyPaste("Скопировано: %s", "скопировать");
			}, "Copy");
		}, "EventCopy"));
		// On paste, the toast is built from the clipboard before eventPaste runs.
		keyboard.onPaste(() -> CoreExecutor.runAsync(() -> {
			showCopyPaste("Вставлено: %s", "вставить");
			EventManager.eventPaste();
		}, "EventPaste"));

		// Scanner barcodes call EventManager.eventBarcode directly, without the runAsync hop used
		// for keyboard barcodes.
		VikiBundleManager.getBeanWhenAvailable(SerialBarcodeScanner.class, scanner -> scanner.setListener(EventManager::eventBarcode));

		coreManager.setKeyEventHandler(new KeySequenceFactory(keyboard));
		// Hardware button: one handler is for shutdown and one for logout, and LongPressExecutor
		// picks between them.
		coreManager.setHardwareButtonExecutor(new LongPressExecutor(EventManager::eventShutdownByHardButton, EventManager::eventLogout));
		coreManager.setShutdownHandler(EventManager::eventShutdownByBrowserClosure);
	}

	/**
	 * title must hold one %s for the clipboard text, e.g. clipboard "123" gives "Скопировано:
	 * 123"; for non-text content the toast names the simple class of the first flavor, or "не
	 * строку" when there are none; any exception is only logged.
	 */
	private void showCopyPaste(String title, String type) {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				dialogManager.showToast(String.format(title, clipboard.getData(DataFlavor.stringFlavor)));
			} else {
				DataFlavor[] flavors = clipboard.getAvailableDataFlavors();
				String object = flavors != null && flavors.length > 0
						? "объект типа " + flavors[0].getRepresentationClass().getSimpleName() : "не строку";

				dialogManager.showToast(String.format("Невозможно %s %s", type, object));
			}
		} catch (Exception e) {
			log.warn("Can't show toast with title {}", title);
		}
	}

	private void initScreenSaver() {
		// Only embedded products get a screensaver; the timeout comes from a fresh CashSettings
		// read rather than the cashSettings field.
		if (StartProductInfo.getInstance().isEmbedded()) {
			Duration idleTimeout = SettingsManager.getSettings(CashSettings.class).getScreenSaverTime();
			coreManager.setScreensaverHandlers(idleTimeout, EventManager::onShowScreensaver, EventManager::onHideScreensaver);
		}
	}

	@Override
	public void onFinishWithError(ScenarioException e) {
		panicScenario.runWith(e);
	}

	/**
	 * Daemons are loaded before the UI parts; the header is built before the catalog tiles, the
	 * purchase screen and the price keypad.
	 */
	private void loadModel() {
		log.info("Cash UI is started");
		DaemonManager.loadDaemons();
		initPanicService();
		initHead();
		initGoodsCatalog();
		initPurchase();
		initSummarizeCash();
	}

	private void initPanicService() {
		// The panic place runs the panic scenario synchronously through executeSynced.
		panicManager.setPanicExecutor(panicScenario::executeSynced);
	}

	/**
	 * With no current check, the screen opens with the defaults below: no positions, empty totals,
	 * the add-customer icon, the discount checkbox off and an empty agent name.
	 */
	private void initPurchase() {
		CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
		PaymentAgentsSettings agentSettings = SettingsManager.getSettings(PaymentAgentsSettings.class);
		PurchaseEntity currentCheck = cs.getCheck();
		List<Position> positions = Collections.emptyList();
		PurchaseTotals subtotal = new PurchaseTotals();
		boolean hasCard = false;
		String purchaseActions = null;
		boolean calculated = false;
		IconSkin customerIcon = UISkins.ADD_CUSTOMER;
		String customerAddress = null;
		String customerDiscount = null;
		String legalEntityDescription = null;
		String additionalRequisite = null;
		Agent paymentAgent = null;

		if (currentCheck != null) {
			PurchaseCustomerEntity customer = currentCheck.getCustomer();
			if (customer != null) {
				customerAddress = customer.getInsertValue();
				customerDiscount = customer.getFormattedDiscount();
				customerIcon = customer.isLoyal() ? UISkins.CUSTOMER_HEART : UISkins.CUSTOMER_ADDED;
			}
			hasCard = currentCheck.containsCard();
			purchaseActions = currentCheck.getManualActions();
			// The discount checkbox starts ticked only when the current purchase is in the
			// DISCOUNT state.
			calculated = cs.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT;
			positions = UIMapper.mapPurchaseToUIPositions(currentCheck, ls.getLoyTransactionEntity(currentCheck));
			subtotal = UIMapper.toPurchaseSubtotal(currentCheck);
			// The legal entity text is shown only when the check carries an INN.
			if (currentCheck.getLegalEntityInn() != null) {
				legalEntityDescription = currentCheck.getLegalEntityDescription();
			}
			if (currentCheck.hasAdditionalRequisite()) {
				additionalRequisite = V.L("Purchase.AddRequisite.Hint",
						currentCheck.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME),
						currentCheck.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE));
			}
			// The agent is looked up by the check's agent id; a null result becomes an empty name
			// below.
			paymentAgent = agentSettings.getAgentById(currentCheck.getAgentId());
		}

		PurchaseInitEntity initData = new PurchaseInitEntity(new PurchaseInitInfo()
				.setPositions(positions)
				.setDefer(cashSettings.isUseDefer())
				.setHasCard(hasCard)
				.setPurchaseActions(purchaseActions)
				.setTotals(subtotal)
				.setCustomerIcon(customerIcon)
				.setActivateCardIcon(UISkins.ACTIVATE_CARD)
				.setCustomerAddress(PhoneUtils.formatPhone(customerAddress))
				.setCustomerDiscount(customerDiscount)
				.setLegalEntity(legalEntityDescription)
				.setAdditionalRequisite(additionalRequisite)
				.setPaymentAgentEntity(paymentAgent != null ? paymentAgent.getName() : ""))
				.setCalculateDiscountsAction(new CheckboxSettingsItem(V.L("Purchase.ShowDiscount"), EventManager::onCalculateDiscounts, calculated));
		// The position selection listener is set on the manager before init receives the data.
		purchaseManager.setOnSelectPosition(EventManager::onSelectPurchasePosition).init(initData);
	}

	private void initHead() {
		// Without a catalog model the header has no tabs, and the edit action and the two mode
		// bindings are skipped.
		HeaderEntity headerEntity = new HeaderEntity(catalogTileModel == null ? Collections.emptyList()
				: catalogTileModel.getHeaderTabs(EventManager::editTileGroup), initMenuButtons(), initTools());
		Optional.ofNullable(catalogTileModel).ifPresent(ct -> {
			headerEntity.setDescriptionEditingAction(ct.getHeaderEditAction(EventManager::editTileGroupInHeader));
			headerEntity.getSummarize().bind(ct.useSummarizeModeProperty());
			headerEntity.getEditMode().bind(ct.withoutSummarizeModeProperty());
		});
		headerManager.setGroupSelectedListeners(EventManager::onTileGroupChange);
		headerManager.setHeaderEntity(headerEntity);
	}

	private List<HeaderMenuTools> initMenuButtons() {
		// These are shared enum constants, so setOnAction replaces their handlers for every user;
		// BACKWARD and SKIP both finish the current scenario.
		HeaderMenuTools.MENU.setOnAction(EventManager::onMenuActivated);
		HeaderMenuTools.BACKWARD.setOnAction(EventManager::finishCurrentScenario);
		HeaderMenuTools.SKIP.setOnAction(EventManager::finishCurrentScenario);
		return Arrays.asList(HeaderMenuTools.MENU, HeaderMenuTools.BACKWARD, HeaderMenuTools.SKIP);
	}

	private List<HeaderTools> initTools() {
		// KEBAB is added with a null action; the returned order puts CREATE_PRODUCT before SEARCH,
		// unlike the order of the setters.
		HeaderTools.KEBAB.setOnAction(null);
		HeaderTools.PRINTER.setOnAction(EventManager::onPrint);
		HeaderTools.DEFER.setOnAction(EventManager::onDeferSearch);
		HeaderTools.SEARCH.setOnAction(EventManager::onSearch);
		HeaderTools.DELETE.setOnAction(EventManager::onDeletePressed);
		HeaderTools.REFRESH.setOnAction(EventManager::onRefresh);
		HeaderTools.CREATE_PRODUCT.setOnAction(EventManager::onCreateProduct);
		return Arrays.asList(HeaderTools.KEBAB, HeaderTools.PRINTER, HeaderTools.DEFER,
				HeaderTools.CREATE_PRODUCT, HeaderTools.SEARCH, HeaderTools.DELETE, HeaderTools.REFRESH);
	}

	private void initGoodsCatalog() {
		// Calls catalogTileModel without a null check, so the catalog bean must have arrived
		// before the normal start.
		tilesManager.setInitialTiles(catalogTileModel.getInitTiles(), catalogTileModel.getTilesPerGroup());
		tilesManager.setTileEventListener(EventManager::onTilePressed);
		tilesManager.setTileClearListener(EventManager::onTileClear);
		tilesManager.setLongPressHandler(EventManager::onCatalogEditModeActivated);
	}

	private void initSummarizeCash() {
		// Keypad for direct amounts: price mode uses 2 fraction digits; Multiply stores the typed
		// price and switches to quantity mode with 3 digits.
		accumulator = new SummarizeAccumulator(2);
		accumulator.setMaxValue(cashSettings.getMaxCheckAmount());
		SummarizeEntity summarizeEntity = new SummarizeEntity(accumulator);
		summarizeEntity.getCaption().set(V.L("Purchase.SummarizeMode.ProductPrice"));
		VikiBooleanProperty toCheckEnabledProperty = VikiBooleanProperty.of(false);
		VikiBooleanProperty multiplyEnabledProperty = VikiBooleanProperty.of(false);
		// Add-to-check: in price mode the sum is the price and the quantity defaults to 1000; in
		// quantity mode the sum becomes the quantity and the stored price is used, then cleared.
		// The keypad returns to price mode in both cases.
		DialogServerAction actToCheck = new DialogServerAction(new DialogActionInfo(V.L("Purchase.SummarizeMode.AddToPurchase")), () -> {
			// Disabled before the event is sent; it is enabled again only when the listener sees a
			// positive amount.
			toCheckEnabledProperty.set(false);
			Long price = accumulator.getSum();
			Long quantity = null;
			accumulator.applyString("0");
			accumulator.setFractionDigits(2);
			if (accumulator.getPrice() > 0) {
				quantity = price;
				price = accumulator.getPrice();
				accumulator.setPrice(0);
			}

			summarizeEntity.getCaption().set(V.L("Purchase.SummarizeMode.ProductPrice"));

			EventManager.eventInputPriceAndQuant(price, ObjectUtils.defaultIfNull(quantity, 1000L));
		}, false);
		actToCheck.enabledProperty().bind(toCheckEnabledProperty);

		// Multiply: remembers the typed price in the accumulator and restarts input at "0" for the
		// quantity.
		DialogServerAction actMultiply = new DialogServerAction(new DialogActionInfo(), () -> {
			long price = accumulator.getSum();
			accumulator.applyString("0");
			accumulator.setFractionDigits(3);
			summarizeEntity.getCaption().set(V.L("Purchase.SummarizeMode.ProductQuantity"));
			accumulator.setPrice(price);
		}, false);
		actMultiply.enabledProperty().bind(multiplyEnabledProperty);
		summarizeEntity.setToCheckAction(actToCheck);
		summarizeEntity.setMultiplyAction(actMultiply);

		accumulator.setListener((s, aLong) -> {
			if (aLong != null) {
				// In quantity mode, a zero amount while "0" is already displayed returns to price
				// mode: the stored price, e.g. 1250, is divided by 100.0 into 12.5, formatted back
				// into the sum, and then used as the current amount.
				if (aLong == 0 && accumulator.getPrice() > 0 && "0".equals(summarizeEntity.getAmount().get())) {
					accumulator.setFractionDigits(2);
					aLong = accumulator.getPrice();
					accumulator.setPrice(0);
					summarizeEntity.getCaption().set(V.L("Purchase.SummarizeMode.ProductPrice"));
					accumulator.changeSum(accumulator.format(aLong / (100.0)));
					s = accumulator.getString();
				}
				// Add is enabled for any positive amount; Multiply only in price mode (no stored
				// price) with a positive amount.
				toCheckEnabledProperty.set(aLong > 0);
				multiplyEnabledProperty.set(accumulator.getPrice() == 0 && aLong > 0);
			}
			// The display is updated even when aLong is null; button states then keep their
			// previous values.
			summarizeEntity.getAmount().set(s);
		});
		purchaseManager.setSummarizeEntity(summarizeEntity);
	}

	@Override
	public void updateMaxCheckAmount() {
		// Relies on initSummarizeCash having created the accumulator; re-reads the limit from the
		// cashSettings field obtained in init.
		accumulator.setMaxValue(cashSettings.getMaxCheckAmount());
	}
}
