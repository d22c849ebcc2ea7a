/*
 * Routes hardware and interface events to whichever scenario is currently active, and only when
 * that scenario implements the matching listener interface. Events include barcode scans, magnetic
 * card swipes, scales, the cash drawer, keys, USB storage, update notices and tile presses.
 * Service beans are captured into static fields by VikiBundleManager callbacks, so each field may
 * still be null when an event arrives. There are three delivery paths. Interface events run
 * synchronously on the caller's thread, some under a per-scenario-class lock. performEvent paths
 * notify DaemonManager first and then run asynchronously under that lock. Barcode and card routing
 * queues each listener call on CoreExecutor. Exceptions a listener throws are wrapped and handed
 * to the scenario's onFinishWithError instead of propagating.
 */
package ru.vallera.viki.core;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.cashdrawer.CashDrawerListener;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.scales.ScalesEvent;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.utils.EmailUtils;
import ru.vallera.utils.PhoneUtils;
import ru.vallera.utils.PokupaikaUtils;
import ru.vallera.viki.core.base.MenuAvailableScenario;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.events.ActivateCardListener;
import ru.vallera.viki.core.events.BannerUpdateListener;
import ru.vallera.viki.core.events.BarcodeEventListener;
import ru.vallera.viki.core.events.CalculateDiscountsListener;
import ru.vallera.viki.core.events.CardEventListener;
import ru.vallera.viki.core.events.CashDrawerEventListener;
import ru.vallera.viki.core.events.ClearPurchaseListener;
import ru.vallera.viki.core.events.CreateProductEventListener;
import ru.vallera.viki.core.events.CustomerDataEventListener;
import ru.vallera.viki.core.events.DeferEventListener;
import ru.vallera.viki.core.events.DeleteEventListener;
import ru.vallera.viki.core.events.DiscountCardEventListener;
import ru.vallera.viki.core.events.EgaisEventListener;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.GoodsImportFilesEventListener;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.InputPriceAndQuantEventListener;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.NotExciseEventListener;
import ru.vallera.viki.core.events.PrintListener;
import ru.vallera.viki.core.events.ProductBarcodeEventListener;
import ru.vallera.viki.core.events.PurchaseListener;
import ru.vallera.viki.core.events.RawKeyListener;
import ru.vallera.viki.core.events.ReceiptBarcodeEventListener;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.core.events.ScalesEventListener;
import ru.vallera.viki.core.events.SearchDeferEventListener;
import ru.vallera.viki.core.events.SearchEventListener;
import ru.vallera.viki.core.events.SendToCustomerListener;
import ru.vallera.viki.core.events.StopScreenSaverEventListener;
import ru.vallera.viki.core.events.SubtotalEventListener;
import ru.vallera.viki.core.events.TileCatalogEditModeEventListener;
import ru.vallera.viki.core.events.TileEventListener;
import ru.vallera.viki.core.events.TileGroupEventListener;
import ru.vallera.viki.core.events.TimeEventListener;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.events.UpdateAvailableListener;
import ru.vallera.viki.core.events.UpdateEventListener;
import ru.vallera.viki.core.events.UserCardEventListener;
import ru.vallera.viki.core.events.UserEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.common.MainMenuScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownParams;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.entities.header.HeaderToolServerAction;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.validators.Validators;

public class EventManager {
	/**
	 * Each of these four service fields stays null until its bean becomes available, so every use
	 * must tolerate null or run only after registration.
	 */
	private static  EgaisBridge egaisBridge;
	private static VikiUserService users;
	private static CardsService cardsService;
	private static CatalogService catalog;
	/**
	 * Read once at class load; the lock-screen flag in it decides whether Viki user cards and PINs
	 * trigger login at all.
	 */
	private static final StartSettings settings = SettingsManager.getSettings(StartSettings.class);

	static {

		// Registers callbacks that fill the static service fields whenever each bean appears;
		// until then the dependent features quietly do nothing.
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, users -> EventManager.users = users);
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egaisBridge -> EventManager.egaisBridge = egaisBridge);
		VikiBundleManager.getBeanWhenAvailable(CardsService.class, cardsService -> EventManager.cardsService = cardsService);
		VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalog = it);
		// Only the drawer-close event is forwarded to the scenario; opening the drawer is ignored
		// here.
		VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, tpe -> tpe.addCashDrawerListener(new CashDrawerListener() {
			@Override public void eventOpenDrawer() {}
			@Override public void eventCloseDrawer() { EventManager.eventCloseDrawer(); }
		}));
		// Scale events are bridged into onChangeWeight and onScalesError, which reach scenarios,
		// and into the online/offline methods, which only toggle the status indicator.
		VikiBundleManager.getWhenAvailable(TechProcessEvents.class, tpe -> tpe.addScaleListener(new ScalesEvent() {
			@Override public void eventWeightChange(WeightInfo weightInfo) { onChangeWeight(weightInfo); }
			@Override public void eventScalesError(String message) { onScalesError(message); }
			@Override public void eventScaleModuleOffline() { onScalesOffline(); }
			@Override public void eventScaleModuleOnline() { onScalesOnline(); }
		}));
	}

	/**
	 * The main menu opens only over a MenuAvailableScenario, and the current scenario is passed to
	 * Scenario.execute as its argument.
	 */
	public static void onMenuActivated() {
		ScenarioExecutionManager.getCurrentScenario().ifPresent((scenario) -> {
			if (scenario instanceof MenuAvailableScenario) {
				Scenario.execute(MainMenuScenario.class, scenario);
			}
		});
	}

	public static void onSubtotal() {
		performUIEventOnCurrentScenario(SubtotalEventListener.class, SubtotalEventListener::onSubtotal);
	}

	public static void onDefer() {
		performUIEventOnCurrentScenario(DeferEventListener.class, DeferEventListener::onDefer);
	}

	public static void onAddCustomer() {
		performUIEventOnCurrentScenario(SendToCustomerListener.class, SendToCustomerListener::onSendToCustomer);
	}

	public static void onActivateCard() {
		performUIEventOnCurrentScenario(ActivateCardListener.class, ActivateCardListener::onActivateCard);
	}

	public static void onCalculateDiscounts(Boolean calculateDiscounts) {
		performUIEventOnCurrentScenario(CalculateDiscountsListener.class, calculateDiscountsListener -> calculateDiscountsListener.onCalculateDiscounts(calculateDiscounts));
	}

	public static void onCreateProduct() {
		performUIEventOnCurrentScenario(CreateProductEventListener.class, CreateProductEventListener::onCreateProduct);
	}

	public static void onDeferSearch() {
		performUIEventOnCurrentScenario(SearchDeferEventListener.class, SearchDeferEventListener::onDeferSearch);
	}

	public static void onSearch() {
		performUIEventOnCurrentScenario(SearchEventListener.class, SearchEventListener::onSearch);
	}

	/**
	 * Tile clearing goes through the per-scenario-class lock, like tile presses.
	 */
	public static void onTileClear(Tile tile) {
		performUIEventOnCurrentScenarioWithLock(TileEventListener.class,
				listener -> listener.clearTile(tile)
		);
	}

	/**
	 * The emptiness check comes first, so an empty ProductTile or GroupTile goes to
	 * emptyTilePressed. A non-empty tile that is neither type is silently ignored.
	 */
	public static void onTilePressed(Tile tile) {
		performUIEventOnCurrentScenarioWithLock(
			TileEventListener.class, listener -> {
					if (tile.isEmpty()) {
						listener.emptyTilePressed(tile);
					} else if (tile instanceof ProductTile) {
						listener.productTilePressed((ProductTile) tile);
					} else if (tile instanceof GroupTile) {
						listener.groupTilePressed((GroupTile) tile);
					}
				}
		);
	}

	/**
	 * Unlike the other tile events, a group change is delivered without the lock.
	 */
	public static void onTileGroupChange(Integer groupId) {
		performUIEventOnCurrentScenario(TileEventListener.class, listener -> listener.onTileGroupChange(groupId));
	}

	public static void onClearPurchase() {
		performUIEventOnCurrentScenario(ClearPurchaseListener.class, ClearPurchaseListener::onClearPurchase);
	}

	public static void finishCurrentScenario() {
		performUIEventOnCurrentScenario(FinishEventListener.class, FinishEventListener::onFinishEvent);
	}

	/**
	 * Returns true for any Viki card number, even when no listener handles it. This stops eventMSR
	 * from treating the card as a discount card or a generic card read. A dedicated
	 * UserCardEventListener takes priority over the login flow. Login also needs the user service
	 * to be bound and the lock screen enabled.
	 */
	private static boolean userCardUsed(String rawCardNumber, Scenario currentScenario) {
		if (!VikiUserService.isVikiCard(rawCardNumber)) {
			return false;
		}

		if (currentScenario instanceof UserCardEventListener) {
			executeEventSafely(currentScenario, UserCardEventListener.class, l -> l.onUserCard(VikiUserService.getCardNumberFromRawCardNumber(rawCardNumber)));
			return true;
		}

		if (users != null && currentScenario instanceof UserEventListener) {
			//noinspection ConstantConditions
			onLogin(() -> users.loginByCard(
				VikiUserService.getCardNumberFromRawCardNumber(rawCardNumber)
			));
		}

		return true;
	}

	/**
	 * Tries phone, then email, then loyalty card, and the first match wins. Email is lower-cased
	 * and the card number upper-cased before delivery. The method returns false when the scenario
	 * does not implement CustomerDataEventListener, so the barcode chain continues.
	 */
	private static boolean customerDataScanned(String rawCardNumber, Scenario currentScenario) {
		if (!(currentScenario instanceof CustomerDataEventListener)) {
			return false;
		}

		if (PhoneUtils.isScannedPhoneNumber(rawCardNumber)) {
			executeEventSafely(currentScenario, CustomerDataEventListener.class, l -> l.onPhoneNumber(rawCardNumber));

			return true;
		}

		if (EmailUtils.validate(rawCardNumber)) {
			executeEventSafely(currentScenario, CustomerDataEventListener.class, l -> l.onEmail(StringUtils.lowerCase(rawCardNumber)));

			return true;
		}

		if (PokupaikaUtils.isScannedCard(rawCardNumber)) {
			executeEventSafely(currentScenario, CustomerDataEventListener.class, l -> l.onCardNumber(rawCardNumber.toUpperCase()));

			return true;
		}

		return false;
	}

	/**
	 * A Viki card barcode is consumed and returns true even when the lock screen is disabled. Such
	 * a barcode therefore never reaches product, discount or receipt routing.
	 */
	private static boolean userBarcodeScanned(String barcode, Scenario currentScenario) {
		if (!VikiUserService.isVikiCardBarcode(barcode)) {
			return false;
		}

		// With the lock screen off, the card is swallowed without notifying anyone.
		if (!settings.isUseLockScreen()) {
			return true;
		}

		if (currentScenario instanceof UserCardEventListener) {
			executeEventSafely(currentScenario, UserCardEventListener.class, l -> l.onUserCardBarcode(VikiUserService.getCardNumberFromRawBarcode(barcode)));
			return true;
		}

		if (users != null && currentScenario instanceof UserEventListener) {
			//noinspection ConstantConditions
			onLogin(() -> users.loginByBarcode(VikiUserService.getCardNumberFromRawBarcode(barcode)));
		}

		return true;
	}

	/**
	 * Does nothing unless the lock screen is enabled. The login call itself runs inside the
	 * listener consumer, after onLoginStart, so it happens on the scenario dispatch path.
	 */
	private static void onLogin(Supplier<UserInfo> loginActor) {
		if (!settings.isUseLockScreen()) {
			return;
		}

		performEventOnCurrentScenario(UserEventListener.class, listener -> {
			listener.onLoginStart();
			UserInfo userInfo = loginActor.get();

			// Only the four listed results notify the listener; any other login result is dropped.
			switch (userInfo.getLoginResult()) {
				case LOGGED:
					listener.onLoginSuccess(userInfo);
					break;
				case RELOGGED:
					listener.onReLoginSuccess(userInfo);
					break;
				case LOGOUT:
					listener.onLogout();
					break;
				case DENIED:
					listener.onLoginAccessDenied(userInfo);
					break;
				//не делаем на другие типы события
			}
		});
	}

	/**
	 * A PIN entered before the user service is bound is ignored.
	 */
	public static void onLoginByPin(String pin) {
		if (users != null) {
			onLogin(() -> users.loginByPin(pin));
		}
	}

	/**
	 * A barcode is offered to the current scenario through a priority chain, and the first check
	 * that claims it returns. The order is: generic notification, user card, valid EAN/UPC code,
	 * excise mark, marking code, discount card, catalogue product, receipt document, customer
	 * data, not-excise, unhandled, and finally a scan-out report. For example, a valid EAN-13
	 * scanned in a scenario implementing ValidBarcodeEventListener never reaches the catalogue
	 * lookup.
	 */
	public static void eventBarcode(@NotNull String barcode) {
		// Held in an AtomicReference so the receipt lambda further down can read the scenario
		// after it is re-read.
		final AtomicReference<Scenario> currentScenarioReference = new AtomicReference<>(ScenarioExecutionManager.getCurrentScenario().orElse(null));
		if (currentScenarioReference.get() == null) {
			return;
		}
		Scenario currentScenario = currentScenarioReference.get();

		if (currentScenario instanceof BarcodeEventListener) {
			// The generic listener receives no barcode value; it is only told that a scan
			// happened.
			executeEventSafely(currentScenario, BarcodeEventListener.class, BarcodeEventListener::eventBarcode);
			// даём сценарию время отреагировать, затем перечитываем текущий сценарий
			ThreadUtils.sleep(200);
			currentScenarioReference.set(ScenarioExecutionManager.getCurrentScenario().orElse(null));
			if (currentScenarioReference.get() == null) {
				return;
			}
			currentScenario = currentScenarioReference.get();
		}

		if (userBarcodeScanned(barcode, currentScenario)) {
			return;
		}

		if (currentScenario instanceof ValidBarcodeEventListener && isValidProductBarcode(barcode)) {
			executeEventSafely(currentScenario, ValidBarcodeEventListener.class, l -> l.eventValidBarcode(barcode));

			return;
		}

		if (currentScenario instanceof ExciseEventListener && isExciseBarcode(barcode)) {
			executeEventSafely(currentScenario, ExciseEventListener.class, l -> l.onExciseBarcode(barcode.toUpperCase()));

			return;
		}

		if (currentScenario instanceof MarkedBarcodeEventListener && EdoUtils.isValid(barcode)) {
			executeEventSafely(currentScenario, MarkedBarcodeEventListener.class, l -> l.onMarkedBarcode(barcode));

			return;
		}

		if (isDiscountCard(currentScenario, barcode)) {
			return;
		}

		// Set when a ProductBarcodeEventListener lookup found nothing, so the final fallback does
		// not repeat a failed catalogue search.
		AtomicBoolean productSearchProcessedWithoutResult = new AtomicBoolean(false);
		if (ifProductFound(currentScenario, barcode, productSearchProcessedWithoutResult)) {
			return;
		}

		// If the barcode looks like a document number but fails to parse to a value, it falls
		// through to customer-data detection.
		if (currentScenario instanceof ReceiptBarcodeEventListener && DocumentNumber.isValidDocumentBarcode(barcode)) {
			DocumentNumber documentNumber = DocumentNumber.parseValidDocumentNumber(barcode);

			if (documentNumber != null) {
				executeEventSafely(currentScenario,
					ReceiptBarcodeEventListener.class,
					listener -> listener.onDocumentNumberBarcode(currentScenarioReference.get() instanceof ModeScenario ? (ModeScenario) currentScenarioReference.get() : null, documentNumber)
				);

				return;
			}
		}

		if (customerDataScanned(barcode, currentScenario)) {
			return;
		}

		// A scenario implementing NotExciseEventListener claims every barcode still unclaimed
		// here. UnhandledBarcodeEventListener is therefore reached only by scenarios without it.
		if (currentScenario instanceof NotExciseEventListener) {
			executeEventSafely(currentScenario, NotExciseEventListener.class, l -> l.onIsNotExciseBarcode(barcode));

			return;
		}

		if (currentScenario instanceof UnhandledBarcodeEventListener) {
			executeEventSafely(currentScenario, UnhandledBarcodeEventListener.class, listener -> listener.onUnhandledBarcode(barcode));

			return;
		}

		if (productSearchProcessedWithoutResult.get()) {
			return;
		}

		// Fallback for scenarios that claimed nothing: a found product is reported to the tech
		// process as a scan outside a check, provided TechProcessEvents is available.
		ProductEntity foundProduct = findProductByBarcode(barcode);
		if (foundProduct != null) {
			VikiBundleManager.acceptIfAvailable(TechProcessEvents.class, tpe -> tpe.eventScanOutCheck(foundProduct));
		}
	}

	private static boolean isValidProductBarcode(String barcode) {
		// Accepts a barcode passing any of the three retail-code validators: EAN-13, EAN-8 or
		// UPC-12.
		return Validators.isEAN13correct(barcode) || Validators.isEAN8correct(barcode) || Validators.isUPC12correct(barcode);
	}

	private static boolean isExciseBarcode(String barcode) {
		// Reports false while the EGAIS bridge is unbound, so excise marks fall through to later
		// checks.
		return egaisBridge != null && egaisBridge.isExciseBarcode(barcode);
	}

	/**
	 * Returns true only when the scenario listens for products and the catalogue resolves the
	 * barcode. A miss, including one caused by an unbound catalogue, sets the flag and returns
	 * false.
	 */
	private static boolean ifProductFound(Scenario currentScenario, String barcode, AtomicBoolean productSearchProcessedWithoutResult) {
		if (!(currentScenario instanceof ProductBarcodeEventListener)) {
			return false;
		}

		ProductEntity foundProduct = findProductByBarcode(barcode);
		if (foundProduct == null) {
			productSearchProcessedWithoutResult.set(true);
			return false;
		} else {
			executeEventSafely(currentScenario, ProductBarcodeEventListener.class, listener -> listener.onProductFoundByBarcode(foundProduct));
			return true;
		}
	}

	/**
	 * A number the cards service does not recognise returns false, so the caller keeps routing. A
	 * recognised card is delivered asynchronously and returns true.
	 */
	private static boolean isDiscountCard(Scenario currentScenario, @NotNull String cardNumber) {
		if (!(currentScenario instanceof DiscountCardEventListener)) {
			return false;
		}

		String foundCard = cardsService.findCardByNumber(cardNumber);
		if (foundCard == null) {
			return false;
		}
		executeEventSafely(currentScenario, DiscountCardEventListener.class, listener -> listener.onDiscountCard(foundCard));
		return true;
	}

	private static ProductEntity findProductByBarcode(String barcode) {
		// Null while the catalogue bean is unbound, which callers treat the same as "not found".
		return catalog != null ? catalog.processBarcode(barcode) : null;
	}

	/**
	 * Delivers synchronously on the caller's thread, with no lock, only if a scenario is current
	 * and implements the listener.
	 */
	private static <T> void performUIEventOnCurrentScenario(Class<T> listener, Consumer<T> consumer) {
		ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> performUIEvent(scenario, listener, consumer));
	}

	private static <T> void performUIEventOnCurrentScenarioWithLock(Class<T> listener, Consumer<T> consumer) {
		ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> performUIEventWithLock(scenario, listener, consumer));
	}

	/**
	 * The performEvent path: daemons are notified first, then the scenario receives the event
	 * asynchronously under its lock.
	 */
	private static <T> void performEventOnCurrentScenario(Class<T> listener, Consumer<T> consumer) {
		ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> performEvent(scenario, listener, consumer));
	}

	/**
	 * Synchronous delivery wrapped in the scenario class's lock, keyed by the listener's simple
	 * name.
	 */
	private static <T> void performUIEventWithLock(Scenario scenario, Class<T> listener, Consumer<T> consumer) {
		executeOnAssignableWithLock(scenario, listener, () -> executeEvent(scenario, listener, consumer));
	}

	private static <T> void performUIEvent(Scenario scenario, Class<T> listener, Consumer<T> consumer) {
		executeOnAssignable(scenario, listener, () -> executeEvent(scenario, listener, consumer));
	}

	private static <T> void performEvent(Scenario scenario, Class<T> listener, Consumer<T> consumer) {
		// DaemonManager receives the event whatever the current scenario's type; the assignability
		// check below applies only to the scenario.
		DaemonManager.performEvent(listener, consumer);
		executeOnAssignableWithLock(scenario, listener, () -> executeEventSafely(scenario, listener, consumer));
	}

	/**
	 * Uses the scenario's runtime class, so a subclass implementing the listener interface
	 * qualifies.
	 */
	private static <T> void executeOnAssignable(Scenario scenario, Class<T> listener, Runnable runnable) {
		if (listener.isAssignableFrom(scenario.getClass())) {
			runnable.run();
		}
	}

	/**
	 * The lock is looked up per scenario class, not per instance, and tryExecuteWithLock decides
	 * whether and how the runnable runs under it.
	 */
	private static <T> void executeOnAssignableWithLock(Scenario scenario, Class<T> listener, Runnable runnable) {
		if (listener.isAssignableFrom(scenario.getClass())) {
			ScenarioExecutionManager

				.getLockForScenario(scenario.getClass())

				.tryExecuteWithLock(listener.getSimpleName(), runnable);
		}
	}

	/**
	 * Returns at once; the listener runs later on CoreExecutor, tagged with the scenario class and
	 * the listener's short class name.
	 */
	private static <T> void executeEventSafely(Scenario scenario, Class<T> listener, Consumer<T> consumer) {
		CoreExecutor.runAsync(() -> executeEvent(scenario, listener, consumer), scenario.getClass(),
			ClassUtils.getShortClassName(listener));
	}

	/**
	 * The cast succeeds because every caller first checks instanceof or isAssignableFrom. Any
	 * Exception from the listener is wrapped and reported through the scenario's error hook rather
	 * than thrown to the caller.
	 */
	private static <T> void executeEvent(Scenario scenario, Class<T> listener, Consumer<T> consumer) {
		try {
			consumer.accept(listener.cast(scenario));
		} catch (Exception e) {
			scenario.onFinishWithError(ScenarioException.wrap(e));
		}
	}

	public static void onCatalogEditModeActivated() {
		performUIEventOnCurrentScenario(TileCatalogEditModeEventListener.class, TileCatalogEditModeEventListener::onCatalogEditModeActivated);
	}

	/**
	 * Reached only from the cash-drawer callback registered in the static block.
	 */
	private static void eventCloseDrawer() {
		performUIEventOnCurrentScenario(CashDrawerEventListener.class, CashDrawerEventListener::eventCloseDrawer);
	}

	/**
	 * Swipes are routed as user card, then discount card, then generic card read. A Viki user card
	 * is checked on track 1 before track 2, but discount lookup tries track 2 before track 1 and
	 * skips null tracks. If nothing claims the swipe, both raw tracks go to onCardRead.
	 */
	public static void eventMSR(String track1, String track2) {
		final Optional<Scenario> currentScenarioOptional = ScenarioExecutionManager.getCurrentScenario();
		if (!currentScenarioOptional.isPresent()) {
			return;
		}

		final Scenario currentScenario = currentScenarioOptional.get();

		if (userCardUsed(track1, currentScenario) || userCardUsed(track2, currentScenario)) {
			return;
		}

		if (track2 != null && isDiscountCard(currentScenario, track2)) {
			return;
		}
		if (track1 != null && isDiscountCard(currentScenario, track1)) {
			return;
		}


		onCardRead(track1, track2);
	}

	public static void eventRawKey(Key key) {
		// Keys, copy and paste use the performEvent path, so daemons also receive them.
		performEventOnCurrentScenario(RawKeyListener.class, listener -> listener.onRawKey(key));
	}

	public static void eventCopy() {
		performEventOnCurrentScenario(RawKeyListener.class, RawKeyListener::onCopy);
	}

	public static void eventPaste() {
		performEventOnCurrentScenario(RawKeyListener.class, RawKeyListener::onPaste);
	}

	private static void onCardRead(String track1, String track2) {
		performUIEventOnCurrentScenario(CardEventListener.class, listener -> listener.onCardRead(track1, track2));
	}

	public static void eventLogout() {
		performEventOnCurrentScenario(UserEventListener.class, UserEventListener::onLogout);
	}

	/**
	 * A hardware button requests a full shutdown, while browser closure below requests an exit;
	 * both wait for the shutdown to finish.
	 */
	public static void eventShutdownByHardButton() {
		Scenario.execute(ShutdownScenario.class, ShutdownParams.waitForFinish(VikiExitStatus.SHUTDOWN, ExitReason.HARD_BUTTON));
	}

	public static void eventShutdownByBrowserClosure() {
		ShutdownParams params = ShutdownParams.waitForFinish(VikiExitStatus.EXIT, ExitReason.CLOSE_BROWSER);
		Scenario.execute(ShutdownScenario.class, params);
	}

	public static void onHideScreensaver() {
		performEventOnCurrentScenario(StopScreenSaverEventListener.class, StopScreenSaverEventListener::onStopScreenSaver);
	}

	public static void onPrint() {
		performUIEventOnCurrentScenario(PrintListener.class, PrintListener::onPrint);
	}

	public static void onRefresh() {
		performUIEventOnCurrentScenario(RefreshListener.class, RefreshListener::onRefresh);
	}

	public static void onUpdateAvailable(Version version) {
		performEventOnCurrentScenario(UpdateAvailableListener.class, updateAvailableListener -> updateAvailableListener.updateAvailable(version));
	}

	public static void onShowScreensaver() {
		performEventOnCurrentScenario(IdleEventListener.class, IdleEventListener::onIdle);
	}

	public static void onChangeWeight(WeightInfo w){
		// The inner check only skips the call when no scenario is current at the moment the
		// listener runs. The scenario it finds is not passed on; the weight goes to the listener
		// captured by dispatch.
		performEventOnCurrentScenario(ScalesEventListener.class, t -> ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> t.onWeightChanged(w)));
	}

	public static void onScalesError(String message){
		performEventOnCurrentScenario(ScalesEventListener.class, t -> ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> t.onScalesError(message)));
	}

	public static void onScalesOnline(){
		// Scales coming online hides the status indicator and going offline shows it; no scenario
		// is notified of either.
		StatusManager.SCALES.hide();
	}

	public static void onScalesOffline(){
		StatusManager.SCALES.show();
	}

	public static void eventInputPriceAndQuant(Long price, Long quant) {
		// Price and quantity are forwarded unchanged to the listener.
		performEventOnCurrentScenario(InputPriceAndQuantEventListener.class, listener -> listener.onInputPriceAndQuant(price, quant));
	}

	public static void eventUSBStorageInserted(Path storageRoot) {
		// The storage root path is passed as received, and removal carries no path.
		performEventOnCurrentScenario(USBStorageEventListener.class, l -> l.eventInsert(storageRoot));
	}

	public static void eventUSBStorageRemoved() {
		performEventOnCurrentScenario(USBStorageEventListener.class, USBStorageEventListener::eventRemove);
	}

	public static void eventUpdateNotExists() {
		performEventOnCurrentScenario(UpdateEventListener.class, UpdateEventListener::eventUpdateNotExists);
	}

	public static void eventUpdateExists() {
		performEventOnCurrentScenario(UpdateEventListener.class, UpdateEventListener::eventUpdateExists);
	}

	/**
	 * UTM update notices use the same UpdateEventListener as program updates, through separate
	 * methods.
	 */
	public static void eventUTMUpdateNotExists() {
		performEventOnCurrentScenario(UpdateEventListener.class, UpdateEventListener::eventUTMUpdateNotExists);
	}

	public static void eventUTMUpdateExists() {
		performEventOnCurrentScenario(UpdateEventListener.class, UpdateEventListener::eventUTMUpdateExists);
	}

	public static void onSelectPurchasePosition(long positionId) {
		performUIEventOnCurrentScenario(PurchaseListener.class, (listener) -> listener.onSelectPurchasePosition(positionId));
	}

	public static void onDeletePressed() {
		performUIEventOnCurrentScenario(DeleteEventListener.class, DeleteEventListener::eventDeletePressed);
	}

	public static void eventGoodsImportUSBExists(Set<Path> files) {
		// The set of found import files is forwarded as received.
		performUIEventOnCurrentScenario(GoodsImportFilesEventListener.class, listener -> listener.eventGoodsImportFilesExists(files));
	}

	public static void editTileGroup(TileGroupServerAction action) {
		performUIEventOnCurrentScenario(TileGroupEventListener.class, listener -> listener.tileGroupSelectedToEdit(action));
	}

	/**
	 * Header actions select a subgroup for editing, while editTileGroup above selects a group;
	 * both use the same listener interface.
	 */
	public static void editTileGroupInHeader(HeaderToolServerAction action) {
		performUIEventOnCurrentScenario(TileGroupEventListener.class, listener -> listener.tileSubGroupSelectedToEdit(action));
	}

	public static void eventEgaisDocumentPositionSelected(String positionIdentity) {
		// EGAIS position selection runs under the scenario-class lock, like tile presses.
		performUIEventOnCurrentScenarioWithLock(EgaisEventListener.class, listener -> listener.egaisDocumentPositionSelected(positionIdentity));
	}

	public static void eventTimeChanged() {
		performEventOnCurrentScenario(TimeEventListener.class, TimeEventListener::timeChanged);
	}

	public static void eventBannerUpdate() {
		// A banner update is delivered to the listener as a shift-state refresh.
		performEventOnCurrentScenario(BannerUpdateListener.class, BannerUpdateListener::updateShiftState);
	}
}
