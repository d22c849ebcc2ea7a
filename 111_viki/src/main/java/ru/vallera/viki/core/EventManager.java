/*
 * Routes hardware, UI and service events to the scenario that ScenarioExecutionManager reports as
 * current. It checks which listener interface that scenario implements and calls it, either
 * directly, under the scenario's lock, or on CoreExecutor. Exceptions thrown by a scenario's
 * listener method finish that scenario with an error instead of propagating. Barcodes take a
 * longer path: eventBarcode queues them, tryDispatchBarcodeEvent hands one at a time to a
 * CoreExecutor task, processBarcodeEvent picks the first matching interpretation, and the end of
 * that task triggers the next dispatch. Blocks registered by scenarios pause or narrow the queue
 * until they are closed, reset, or their scenario leaves the stack.
 */
package ru.vallera.viki.core;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.barcodescanner.ScannerStatusListener;
import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.cashdrawer.CashDrawerListener;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.customerdisplay.CustomerDisplayPaymentType;
import ru.vallera.pos.customerdisplay.PaymentTypeListener;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.payments.PaymentExtDataKey;
import ru.vallera.pos.scales.ScalesEvent;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.utils.EgaisUtils;
import ru.vallera.utils.EmailUtils;
import ru.vallera.utils.PokupaikaUtils;
import ru.vallera.utils.PhoneUtils;
import ru.vallera.utils.SystemUtils;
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
import ru.vallera.viki.core.events.FilterListener;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.GoodsImportFilesEventListener;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.InputPriceAndQuantEventListener;
import ru.vallera.viki.core.events.LotteryBarcodeListener;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.NotExciseEventListener;
import ru.vallera.viki.core.events.PaymentSystemBarcodeListener;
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
import ru.vallera.viki.core.events.SortListener;
import ru.vallera.viki.core.events.StopScreenSaverEventListener;
import ru.vallera.viki.core.events.SubtotalEventListener;
import ru.vallera.viki.core.events.TapListener;
import ru.vallera.viki.core.events.TileCatalogEditModeEventListener;
import ru.vallera.viki.core.events.TileEventListener;
import ru.vallera.viki.core.events.TileGroupEventListener;
import ru.vallera.viki.core.events.TimeEventListener;
import ru.vallera.viki.core.events.TruckListener;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.vallera.viki.core.events.UUIDBarcodeEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.events.UpdateAvailableListener;
import ru.vallera.viki.core.events.UpdateEventListener;
import ru.vallera.viki.core.events.UserCardEventListener;
import ru.vallera.viki.core.events.UserEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.common.MainMenuScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownParams;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.purchase.lottery.LotteryBarcode;
import ru.vallera.viki.core.scenarios.purchase.products.egais.ScanExciseBarcodeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ScanMarkedBarcodeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.ProductRestrictionValidationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.entities.header.HeaderToolServerAction;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.lottery.LotteryService;
import ru.cynelin.scanner.ScannerSearchStatus;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.validators.UUIDValidator;
import ru.cynelin.utils.validators.Validators;

/**
 * Оповещение работающего в данный момент сценария о произошедшем событии, о котором ему нужно узнать.
 */
public class EventManager {

    private static final Logger log = LoggerFactory.getLogger(EventManager.class);
    
    /**
     * Matches a bank id of letters and digits, a semicolon and a key:value pair, optionally
     * followed by more key:value pairs separated by semicolons. For example, "BANK1;ORDER:42"
     * gives group 1 "BANK1", group 2 "ORDER" and group 3 "42", and isPaymentSystemBarcode reads
     * them in that order.
     */
    private static final Pattern INTERNET_BANK_BARCODE = Pattern.compile("([A-Za-z0-9]+);([A-Za-z_]+):([A-Za-z0-9\\.:]+);*([A-Za-z_]+)*:*([A-Za-z0-9]+)*;*([A-Za-z_]+)*:*([A-Za-z0-9]+)*(;([A-Za-z_]+):([A-Za-z0-9]+))*");
    /**
     * Set by the static block once the bean becomes available and null until then, which is why
     * every login path checks it before use.
     */
    private static VikiUserService users;
    private static CardsService cardsService;
    /**
     * While null, findProductByBarcode returns null, so every catalog step behaves as a miss.
     */
    private static CatalogService catalog;
    /**
     * While null, lotteryBarcodeScanned reports no match and the barcode continues down the chain.
     */
    private static LotteryService lotteryService;
    /**
     * Read once at class initialisation; the lock-screen flag from here gates both login and
     * staff-barcode handling.
     */
    private static final StartSettings settings = SettingsManager.getSettings(StartSettings.class);
    /**
     * Holds scans waiting for dispatch. offer adds to it, peek and poll take the head, and
     * requeueFirst puts an event back at the head. It also counts running handlers and keeps a
     * generation number that changes on clears.
     */
    private static final BarcodeDispatchQueue<DeferredBarcodeEvent> barcodeQueue = new BarcodeDispatchQueue<>();
    /**
     * Each block records the scenario that was current when it was registered, so
     * onScenarioStackChanged can release blocks whose scenario is no longer active.
     */
    private static final BarcodeEventBlockRegistry<Scenario<?, ?>> barcodeEventBlocks = new BarcodeEventBlockRegistry<>();
    /**
     * TRUE only on the executor thread running a dispatched barcode. There executeEventSafely
     * calls the listener inline, so the handler has finished before barcodeEventProcessed lets the
     * next barcode in.
     */
    private static final ThreadLocal<Boolean> synchronousBarcodeDispatch = new ThreadLocal<>();

    static {
        // Each registration stores its bean in a static field when the bundle supplies it, so the
        // code below must tolerate these fields still being null.
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, users -> EventManager.users = users);
        VikiBundleManager.getBeanWhenAvailable(CardsService.class, cardsService -> EventManager.cardsService = cardsService);
        VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalog = it);
        VikiBundleManager.getBeanWhenAvailable(LotteryService.class, it -> lotteryService = it);
        // Only the drawer-close notification is forwarded to scenarios; the open notification is
        // deliberately empty.
        VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, tpe -> {
            tpe.addCashDrawerListener(new CashDrawerListener() {
                @Override
                public void eventOpenDrawer() {
                }

                @Override
                public void eventCloseDrawer() {
                    EventManager.eventCloseDrawer();
                }
            });
        });
        // Scale notifications are forwarded to the static handlers below, which update the scales
        // status item and then notify ScalesEventListener scenarios.
        VikiBundleManager.getWhenAvailable(TechProcessEvents.class, tpe -> {
            tpe.addScaleListener(new ScalesEvent() {
                @Override
                public void eventWeightChange(WeightInfo weightInfo) {
                    EventManager.onChangeWeight(weightInfo);
                }

                @Override
                public void eventScalesError(String message) {
                    EventManager.onScalesError(message);
                }

                @Override
                public void eventScaleModuleOffline() {
                    EventManager.onScalesOffline();
                }

                @Override
                public void eventScaleModuleOnline() {
                    EventManager.onScalesOnline();
                }
            });
        });
    }

    /**
     * The main menu opens on top of the current scenario, which is passed as its parameter, and
     * only when that scenario implements MenuAvailableScenario; otherwise the request is ignored.
     */
    public static void onMenuActivated() {
        ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> {
            if (scenario instanceof MenuAvailableScenario) {
                Scenario.execute(MainMenuScenario.class, scenario);
            }
        });
    }

    /**
     * UI events like this one run executeEvent synchronously on the caller's thread without the
     * scenario lock. They do nothing when no scenario is current or it lacks the listener
     * interface.
     */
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

    /**
     * The Boolean is passed through unchanged, so a null reaches the listener as null.
     */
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
     * Tile presses and clears go through the scenario lock, unlike tile group changes, which use
     * the unlocked UI path.
     */
    public static void onTileClear(Tile tile) {
        performUIEventOnCurrentScenarioWithLock(TileEventListener.class, listener -> listener.clearTile(tile));
    }

    /**
     * An empty tile goes to emptyTilePressed whatever its type. A non-empty tile that is neither
     * ProductTile nor GroupTile is silently dropped.
     */
    public static void onTilePressed(Tile tile) {
        performUIEventOnCurrentScenarioWithLock(TileEventListener.class, listener -> {
            if (tile.isEmpty()) {
                listener.emptyTilePressed(tile);
            } else {
                if (tile instanceof ProductTile) {
                    listener.productTilePressed((ProductTile) tile);
                } else if (tile instanceof GroupTile) {
                    listener.groupTilePressed((GroupTile) tile);
                }
            }
        });
    }

    public static void onTileGroupChange(Integer groupId) {
        performUIEventOnCurrentScenario(TileEventListener.class, listener -> listener.onTileGroupChange(groupId));
    }

    /**
     * The queue, running handlers and every block are reset before the scenario hears of the
     * cleared purchase, so barcodes scanned for the old purchase cannot be delivered afterwards.
     */
    public static void onClearPurchase() {
        resetDeferredBarcodeEvents("PURCHASE_CLEARED");
        performUIEventOnCurrentScenario(ClearPurchaseListener.class, ClearPurchaseListener::onClearPurchase);
    }

    public static void finishCurrentScenario() {
        performUIEventOnCurrentScenario(FinishEventListener.class, FinishEventListener::onFinishEvent);
    }

    /**
     * Returns true for any string VikiUserService treats as a staff card, even when the scenario
     * handles neither interface. This is why eventMSR never goes on to test such a card as a
     * discount card. Card-aware scenarios receive the extracted number; a UserEventListener
     * scenario instead triggers a card login.
     */
    private static boolean userCardUsed(final String userCard, final Scenario<?, ?> currentScenario) {
        if (!VikiUserService.isVikiCard(userCard)) {
            return false;
        }
        if (currentScenario instanceof UserCardEventListener) {
            executeEventSafely(currentScenario, UserCardEventListener.class, l -> l.onUserCard(VikiUserService.getCardNumberFromRawCardNumber(userCard)));
            return true;
        } else if (users != null && currentScenario instanceof UserEventListener) {
            onLogin(() -> users.loginByCard(VikiUserService.getCardNumberFromRawCardNumber(userCard)));
        }

        return true;
    }
    
    /**
     * Checks run in a fixed order: phone number, then email (passed lower-cased), then a card
     * format recognised by PokupaikaUtils (passed upper-cased). A string accepted by the phone
     * check is never offered as an email, and non-listener scenarios always get false.
     */
    private static boolean customerDataScanned(final String barcode, final Scenario<?, ?> currentScenario) {
    	if (currentScenario instanceof CustomerDataEventListener) {
			if (PhoneUtils.validate(barcode)) {
				executeEventSafely(currentScenario, CustomerDataEventListener.class, l -> l.onPhoneNumber(barcode));
				return true;
			} else if (EmailUtils.validate(barcode)) {
				executeEventSafely(currentScenario, CustomerDataEventListener.class, l -> l.onEmail(StringUtils.lowerCase(barcode)));
				return true;
			} else if (PokupaikaUtils.isScannedCard(barcode)) {
				executeEventSafely(currentScenario, CustomerDataEventListener.class, l -> l.onCardNumber(barcode.toUpperCase()));
				return true;
			}
		}
    	return false;
    }

    /**
     * A barcode known to the lottery service still continues to the other handlers when the
     * scenario is not a LotteryBarcodeListener. The first element of detectVerificationCode's
     * result is paired with the product code.
     */
    private static boolean lotteryBarcodeScanned(final String barcode, final Scenario<?, ?> currentScenario) {
        if (lotteryService == null) {
            return false;
        }
        final String productCode = lotteryService.getProductCodeByBarcode(barcode);
        if (productCode == null) {
            return false;
        }

        if (currentScenario instanceof LotteryBarcodeListener) {
            executeEventSafely(currentScenario, LotteryBarcodeListener.class, l -> l.onLotteryBarcode(new LotteryBarcode(lotteryService.detectVerificationCode(barcode)[0], productCode)));
            return true;
        }

        return false;
    }
    
    /**
     * With the lock screen disabled, a staff-card barcode is consumed without any action, so it
     * never reaches product or discount lookup.
     */
    private static boolean userBarcodeScanned(final String barcode, final Scenario<?, ?> currentScenario) {
        if (!VikiUserService.isVikiCardBarcode(barcode)) {
            return false;
        }
        
        if (!settings.isUseLockScreen()) {
        	return true;
        }

        if (currentScenario instanceof UserCardEventListener) {
            executeEventSafely(currentScenario, UserCardEventListener.class, l -> l.onUserCardBarcode(VikiUserService.getCardNumberFromRawBarcode(barcode)));
            return true;
        } else if (users != null && currentScenario instanceof UserEventListener) {
            onLogin(() -> users.loginByBarcode(VikiUserService.getCardNumberFromRawBarcode(barcode)));
        }
        return true;
    }

    /**
     * Does nothing when the lock screen is disabled. The login runs inside the listener callback
     * after onLoginStart, so the scenario is told about the attempt before the result. Login
     * results other than the four cases below produce no callback.
     */
    private static void onLogin(final Supplier<UserInfo> loginActor) {
    	
    	if (!settings.isUseLockScreen()) {
    		return;
    	}
    	
        // Going through performEvent means daemons registered with DaemonManager receive the same
        // consumer before the scenario does.
        performEventOnCurrentScenario(UserEventListener.class, listener -> {
            listener.onLoginStart();
            UserInfo userInfo = loginActor.get();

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
            }
        });
    }

    /**
     * Silently ignored while the user service bean is unavailable.
     */
    public static void onLoginByPin(final String pin) {
        if (users != null) {
            onLogin(() -> users.loginByPin(pin));
        }
    }

    public static void eventBarcode(@NotNull final String barcode) {
        eventBarcode(barcode, false);
    }

    /**
     * A barcode that arrives while no scenario is current is dropped, not queued. The fromKeyboard
     * flag travels with the event to the excise and marked-code handlers.
     */
    public static void eventBarcode(@NotNull final String barcode, boolean fromKeyboard) {
        if (!ScenarioExecutionManager.getCurrentScenario().isPresent()) {
        	return;
        }

        deferBarcodeEvent(barcode, fromKeyboard);
    }

    /**
     * Interpretations are tried in a fixed order and the first match wins. A BarcodeEventListener
     * takes everything. After that come lottery, staff card, payment system, EAN/UPC code, excise
     * stamp, marked code, discount card, catalog product, receipt number, customer data,
     * not-excise, unhandled, UUID and the scan-out fallback. Reordering changes who sees ambiguous
     * codes: for example, a valid EAN-13 reaches a ValidBarcodeEventListener before any catalog
     * lookup.
     */
    private static void processBarcodeEvent(@NotNull final String barcode, boolean fromKeyboard, Scenario<?, ?> currentScenario) {
        if (currentScenario instanceof BarcodeEventListener) {
            executeEventSafely(currentScenario, BarcodeEventListener.class, listener -> listener.eventBarcode(barcode));
            return;
        }

        if (lotteryBarcodeScanned(barcode, currentScenario)) {
            return;
        }

        if (userBarcodeScanned(barcode, currentScenario)) {
            return;
        }

        if (isPaymentSystemBarcode(barcode, currentScenario)) {
            return;
        }

        if (currentScenario instanceof ValidBarcodeEventListener && isValidProductBarcode(barcode)) {
            executeEventSafely(currentScenario, ValidBarcodeEventListener.class, l -> l.eventValidBarcode(barcode));
            return;
        }

        if (currentScenario instanceof ExciseEventListener && EgaisUtils.isExciseValid(barcode)) {
            executeEventSafely(currentScenario, ExciseEventListener.class, l -> l.onExciseBarcode(barcode.toUpperCase(), fromKeyboard));
            return;
        }

        if (currentScenario instanceof MarkedBarcodeEventListener && EdoUtils.isValid(barcode)) {
            executeEventSafely(currentScenario, MarkedBarcodeEventListener.class, l -> l.onMarkedBarcode(ParsedExciseBarcode.of(barcode), fromKeyboard));
            return;
        }

        if (isDiscountCard(currentScenario, barcode)) {
            return;
        }

        // Records that the catalog was already searched without a hit, so the fallback lookup at
        // the end is skipped and the catalog is queried at most once per barcode.
        AtomicBoolean productSearchProcessedWithoutResult = new AtomicBoolean(false);
        if (ifProductFound(currentScenario, barcode, productSearchProcessedWithoutResult)) {
            return;
        }

        // parseValidDocumentNumber can still return null after the format check; then the barcode
        // falls through to the customer-data checks. The mode argument is null for scenarios that
        // are not ModeScenario.
        if (currentScenario instanceof ReceiptBarcodeEventListener && DocumentNumber.isValidDocumentBarcode(barcode)) {
            final DocumentNumber documentNumber = DocumentNumber.parseValidDocumentNumber(barcode);
            if (documentNumber != null) {
                executeEventSafely(currentScenario, ReceiptBarcodeEventListener.class, listener -> listener.onDocumentNumberBarcode(currentScenario instanceof ModeScenario ? (ModeScenario) currentScenario : null, documentNumber));
                return;
            }
		}
        
        if (customerDataScanned(barcode, currentScenario)) {
			return;
		}

        // Any barcode that reaches this point is taken by a NotExciseEventListener, so for those
        // scenarios nothing below runs.
        if(currentScenario instanceof NotExciseEventListener) {
            executeEventSafely(currentScenario, NotExciseEventListener.class, l -> l.onIsNotExciseBarcode(barcode));
            return;
        }

        if (currentScenario instanceof UnhandledBarcodeEventListener) {
            executeEventSafely(currentScenario, UnhandledBarcodeEventListener.class, listener -> listener.onUnhandledBarcode(barcode));
            return;
        }

        // Reached only by scenarios implementing neither NotExciseEventListener nor
        // UnhandledBarcodeEventListener, because both of those accept any barcode that gets this
        // far.
        if (currentScenario instanceof UUIDBarcodeEventListener && UUIDValidator.validateApply(barcode)) {
            executeEventSafely(currentScenario, UUIDBarcodeEventListener.class, listener -> listener.onUUIDBarcode(UUID.fromString(barcode)));
            return;
        }

        if (productSearchProcessedWithoutResult.get()) {
            return;
        }

        // With no scenario handling it, a barcode that matches a catalog product is reported to
        // TechProcessEvents as a scan outside a check, provided that bean is available.
        final ProductEntity foundProduct = findProductByBarcode(barcode);
		if (foundProduct != null) {
			VikiBundleManager.acceptIfAvailable(TechProcessEvents.class, tpe -> tpe.eventScanOutCheck(foundProduct));
		}
    }

    /**
     * Synchronized on the class, like the other queue operations, so enqueueing, blocking and
     * dispatch decisions never interleave. While a block is active only barcodes the blocking
     * scenario expects are queued; everything else is logged and discarded, not held for later.
     */
    public static synchronized void deferBarcodeEvent(@NotNull final String barcode, boolean fromKeyboard) {
        if (barcodeEventBlocks.isBlocked()) {
            if (!enqueueExpectedBarcodeEvent(barcode, fromKeyboard)) {
                BarcodeEventBlockRegistry.Block<Scenario<?, ?>> block = barcodeEventBlocks.current();
                log.info("Barcode event ignored because scanner processing is blocked. Reason: {}",
                        block != null ? block.getReason() : "UNKNOWN");
            }
            return;
        }

        enqueueBarcodeEvent(new DeferredBarcodeEvent(barcode, fromKeyboard, false, false));
    }

    /**
     * Callers already hold the class lock. Dispatch is attempted immediately, so an idle queue
     * hands the barcode on within this call.
     */
    private static void enqueueBarcodeEvent(DeferredBarcodeEvent event) {

        barcodeQueue.offer(event);
        log.info("Barcode added to processing queue. Queue size: {}", barcodeQueue.size());
        tryDispatchBarcodeEvent();
    }

    /**
     * Releases blocks whose owning scenario is no longer active, so a scenario that ends without
     * closing its block does not leave the scanner blocked. The new current scenario may then
     * accept the head of the queue.
     */
    static synchronized void onScenarioStackChanged() {

        barcodeEventBlocks.releaseInactive(ScenarioExecutionManager::isScenarioActive)
                .forEach(block -> log.info("Barcode processing unblocked after scenario completion. Reason: {}",
                        block.getReason()));
        tryDispatchBarcodeEvent();
    }

    /**
     * Only re-runs the dispatch check; the queue and blocks are left as they are.
     */
    public static synchronized void onBarcodeScenarioReady() {

        tryDispatchBarcodeEvent();
    }

    /**
     * Drops queued barcodes but keeps blocks and running-handler tracking, unlike
     * resetDeferredBarcodeEvents.
     */
    public static synchronized void clearDeferredBarcodeEvents(@NotNull String reason) {

        clearDeferredBarcodeEvents(reason, false);
    }

    /**
     * No handle is returned, so this block ends only when its scenario leaves the stack or a reset
     * removes it.
     */
    public static synchronized void blockBarcodeEvents(@NotNull String reason) {

        registerBarcodeEventBlock(reason, BarcodeEventBlockRegistry.Mode.BLOCK_ALL_SCANS);
    }

    /**
     * Same kind of block, but the returned handle lets the caller release it early, for example
     * with try-with-resources or releaseAfter.
     */
    public static synchronized BarcodeEventBlock acquireBarcodeEventBlock(@NotNull String reason) {

        BarcodeEventBlockRegistry.Block<Scenario<?, ?>> block = registerBarcodeEventBlock(
                reason, BarcodeEventBlockRegistry.Mode.BLOCK_ALL_SCANS);
        return new BarcodeEventBlock(block.getId(), block.getGeneration());
    }

    /**
     * While this block is active, only barcodes that enqueueExpectedBarcodeEvent accepts for the
     * current scenario get through.
     */
    public static synchronized void blockBarcodeEventsAllowingExpectedBarcode(@NotNull String reason) {

        registerBarcodeEventBlock(reason, BarcodeEventBlockRegistry.Mode.ACCEPT_ONLY_EXPECTED_BARCODE);
    }

    public static synchronized BarcodeEventBlock acquireBarcodeEventBlockAllowingExpectedBarcode(
            @NotNull String reason) {

        BarcodeEventBlockRegistry.Block<Scenario<?, ?>> block = registerBarcodeEventBlock(
                reason, BarcodeEventBlockRegistry.Mode.ACCEPT_ONLY_EXPECTED_BARCODE);
        return new BarcodeEventBlock(block.getId(), block.getGeneration());
    }

    /**
     * Queued barcodes are discarded when a block starts, so nothing scanned before the block is
     * processed after it. The block is owned by the current scenario, or by null when none is
     * current.
     */
    private static BarcodeEventBlockRegistry.Block<Scenario<?, ?>> registerBarcodeEventBlock(
            String reason, BarcodeEventBlockRegistry.Mode mode) {

        int droppedQueueSize = barcodeQueue.clear(false);
        BarcodeEventBlockRegistry.Block<Scenario<?, ?>> block = barcodeEventBlocks.block(
                ScenarioExecutionManager.getCurrentScenario().orElse(null), reason, mode);
        log.info("Barcode processing blocked. Reason: {}, dropped queue size: {}", reason, droppedQueueSize);
        return block;
    }

    /**
     * Full reset: drops the queue, detaches active handlers and removes every block, whoever owns
     * it.
     */
    static synchronized void resetDeferredBarcodeEvents(@NotNull String reason) {

        clearDeferredBarcodeEvents(reason, true);
    }

    private static void clearDeferredBarcodeEvents(String reason, boolean detachActiveHandlers) {

        int removedCount = barcodeQueue.clear(detachActiveHandlers);
        // Blocks are removed only in the detaching variant. Otherwise the count stays zero and the
        // second log line is skipped.
        int removedBlockCount = detachActiveHandlers ? barcodeEventBlocks.reset() : 0;
        log.info("Barcode processing queue cleared. Reason: {}, removed: {}, generation: {}",
                reason, removedCount, barcodeQueue.generation());
        if (removedBlockCount > 0) {
            log.info("Barcode processing blocks reset. Reason: {}, removed: {}", reason, removedBlockCount);
        }
    }

    /**
     * Peeks without removing, so every early return leaves the head queued. The next attempt comes
     * from a new barcode, a finished handler, a released block, a scenario change or
     * onBarcodeScenarioReady.
     */
    private static synchronized void tryDispatchBarcodeEvent() {

        Scenario<?, ?> currentScenario = ScenarioExecutionManager.getCurrentScenario().orElse(null);
        DeferredBarcodeEvent deferredEvent = barcodeQueue.peek();
        if (currentScenario == null || deferredEvent == null) {
            return;
        }
        // During a block only events created by enqueueExpectedBarcodeEvent may pass. A blocked
        // head also holds back everything behind it.
        if (barcodeEventBlocks.isBlocked() && !deferredEvent.allowedWhileBlocked) {
            return;
        }

        // These three scenarios count as nested barcode scenarios: they wait for a scan while an
        // outer barcode handler may still be running, for example a product scan that opened a
        // marked-code prompt. A nested scenario may receive a barcode despite active handlers, but
        // only one nested handler runs at a time. Any other scenario receives one only when no
        // handler is active.
        boolean barcodeScenario = currentScenario instanceof ScanMarkedBarcodeScenario;
        boolean exciseBarcodeScenario = currentScenario instanceof ScanExciseBarcodeScenario;
        boolean ageBarcodeScenario = currentScenario instanceof ProductRestrictionValidationScenario
                && ((ProductRestrictionValidationScenario) currentScenario).isBarcodeInputExpected();
        boolean nestedBarcodeScenario = barcodeScenario || exciseBarcodeScenario || ageBarcodeScenario;
        if (barcodeQueue.hasActiveHandlers() && !nestedBarcodeScenario) {
            return;
        }
        if (nestedBarcodeScenario && barcodeQueue.isNestedHandlerActive()) {
            return;
        }

        if (barcodeScenario) {
            ScanMarkedBarcodeScenario scanScenario = (ScanMarkedBarcodeScenario) currentScenario;
            // An event whose mark was reserved before enqueueing may proceed; others wait for the running check.
            if (!deferredEvent.markReservationAcquired && scanScenario.isBarcodeCheckInProgress()) {
                return;
            }
            // A valid mark must reserve the check before it is taken, and on failure it stays at
            // the head. A barcode that is not a valid mark passes without a reservation and is
            // judged by processBarcodeEvent.
            if (EdoUtils.isValid(deferredEvent.barcode) && !deferredEvent.markReservationAcquired
                    && !scanScenario.tryReserveBarcodeCheck(deferredEvent.barcode)) {
                return;
            }
        }

        // Removed only after every check passes. The current generation is handed on so
        // requeueFirst can tell whether the queue was cleared while the handler ran.
        barcodeQueue.poll();
        long handlerId = barcodeQueue.startHandler(nestedBarcodeScenario);
        log.info("Barcode taken from processing queue. Queue size: {}", barcodeQueue.size());
        dispatchBarcodeEvent(deferredEvent, currentScenario, barcodeScenario, nestedBarcodeScenario,
                barcodeQueue.generation(), handlerId);
    }

    private static void dispatchBarcodeEvent(DeferredBarcodeEvent deferredEvent, Scenario<?, ?> targetScenario,
            boolean barcodeScenario, boolean nestedBarcodeScenario, long queueGeneration, long handlerId) {

        // The handler runs on CoreExecutor outside the class lock, so new scans can be queued
        // while it works.
        CoreExecutor.runAsync(() -> {
            synchronousBarcodeDispatch.set(Boolean.TRUE);
            try {
                // The target may no longer be current by the time the task starts; processing then
                // would deliver the barcode to a scenario that has been replaced.
                if (ScenarioExecutionManager.getCurrentScenario()
                        .filter(targetScenario::equals)
                        .isPresent()) {
                    processBarcodeEvent(deferredEvent.barcode, deferredEvent.fromKeyboard, targetScenario);
                } else {
                    // A reservation taken for this barcode is released before giving up, otherwise
                    // the marked-code scenario would keep reporting a check in progress.
                    if (barcodeScenario) {
                        ((ScanMarkedBarcodeScenario) targetScenario)
                                .releaseBarcodeCheckReservation(deferredEvent.barcode);
                    }
                    // Expected barcodes accepted during a block are discarded here instead of
                    // being put back; all others return to the head of the queue.
                    if (!deferredEvent.allowedWhileBlocked) {
                        requeueBarcodeEvent(deferredEvent, queueGeneration);
                    }
                }
            } finally {
                synchronousBarcodeDispatch.remove();
                // Runs even if processing throws, so the handler count always drops and the next
                // barcode is dispatched.
                barcodeEventProcessed(nestedBarcodeScenario, handlerId);
            }
        }, EventManager.class, "BarcodeEvent");
    }

    /**
     * Logged only when requeueFirst accepts the event for the given generation.
     */
    private static synchronized void requeueBarcodeEvent(DeferredBarcodeEvent deferredEvent, long queueGeneration) {

        if (barcodeQueue.requeueFirst(deferredEvent, queueGeneration)) {
            log.info("Barcode target scenario changed before processing. Barcode returned to queue");
        }
    }

    /**
     * Ending the handler and trying the next dispatch under one lock keeps a new scan from
     * slipping in between.
     */
    private static synchronized void barcodeEventProcessed(boolean nestedBarcodeScenario, long handlerId) {

        barcodeQueue.finishHandler(handlerId, nestedBarcodeScenario);
        tryDispatchBarcodeEvent();
    }

    /**
     * Decides what passes an ACCEPT_ONLY_EXPECTED_BARCODE block; false means the caller drops the
     * barcode. Nothing passes while a nested handler is already running.
     */
    private static boolean enqueueExpectedBarcodeEvent(String barcode, boolean fromKeyboard) {

        BarcodeEventBlockRegistry.Block<Scenario<?, ?>> block = barcodeEventBlocks.current();
        if (block == null || !block.acceptsExpectedBarcode() || barcodeQueue.isNestedHandlerActive()) {
            return false;
        }

        Scenario<?, ?> currentScenario = ScenarioExecutionManager.getCurrentScenario().orElse(null);
        // A marked code passes only if it is valid, no check is running and the reservation
        // succeeds. The event records that it holds the reservation, so tryDispatchBarcodeEvent
        // does not reserve again.
        if (currentScenario instanceof ScanMarkedBarcodeScenario) {
            ScanMarkedBarcodeScenario scanScenario = (ScanMarkedBarcodeScenario) currentScenario;
            if (!EdoUtils.isValid(barcode) || scanScenario.isBarcodeCheckInProgress()
                    || !scanScenario.tryReserveBarcodeCheck(barcode)) {
                return false;
            }
            enqueueBarcodeEvent(new DeferredBarcodeEvent(barcode, fromKeyboard, true, true));
            return true;
        }
        // Excise stamps and age-restriction barcodes need no reservation. They are flagged as
        // allowed while blocked and go straight to dispatch.
        if (currentScenario instanceof ScanExciseBarcodeScenario && EgaisUtils.isExciseValid(barcode)) {
            enqueueBarcodeEvent(new DeferredBarcodeEvent(barcode, fromKeyboard, true, false));
            return true;
        }
        if (currentScenario instanceof ProductRestrictionValidationScenario
                && ((ProductRestrictionValidationScenario) currentScenario).isExpectedBarcode(barcode)) {
            enqueueBarcodeEvent(new DeferredBarcodeEvent(barcode, fromKeyboard, true, false));
            return true;
        }

        return false;
    }

    /**
     * When the registry returns null for this id and generation, nothing is logged and no dispatch
     * is attempted.
     */
    private static synchronized void releaseBarcodeEventBlock(long blockId, long blockGeneration) {

        BarcodeEventBlockRegistry.Block<Scenario<?, ?>> released = barcodeEventBlocks.release(blockId, blockGeneration);
        if (released != null) {
            log.info("Barcode processing unblocked. Reason: {}", released.getReason());
            tryDispatchBarcodeEvent();
        }
    }
    
    /**
     * Returns true only when the scenario takes product barcodes and the catalog has a match. A
     * miss sets the flag, so processBarcodeEvent knows the catalog was already asked.
     */
    private static boolean ifProductFound(final Scenario<?, ?> currentScenario, @NotNull final String barcode, AtomicBoolean productSearchProcessedWithoutResult) {
    	if (!(currentScenario instanceof ProductBarcodeEventListener)) {
    		return false;
		}
    	final ProductEntity foundProduct = findProductByBarcode(barcode);
		if (foundProduct == null) {
			productSearchProcessedWithoutResult.set(true);
			return false;
		}
		executeEventSafely(currentScenario, ProductBarcodeEventListener.class, listener -> listener.onProductFoundByBarcode(foundProduct));
		return true;
    }

    /**
     * One queued scan plus the two flags that govern its handling during blocks.
     */
    private static class DeferredBarcodeEvent {

        private final String barcode;
        private final boolean fromKeyboard;
        /**
         * True only for events accepted by enqueueExpectedBarcodeEvent. Such events pass an active
         * block and are dropped rather than requeued if their scenario changes.
         */
        private final boolean allowedWhileBlocked;
        /**
         * True when tryReserveBarcodeCheck already succeeded at enqueue time, letting dispatch
         * proceed while that check is marked in progress.
         */
        private final boolean markReservationAcquired;

        private DeferredBarcodeEvent(String barcode, boolean fromKeyboard, boolean allowedWhileBlocked,
                boolean markReservationAcquired) {

            this.barcode = barcode;
            this.fromKeyboard = fromKeyboard;
            this.allowedWhileBlocked = allowedWhileBlocked;
            this.markReservationAcquired = markReservationAcquired;
        }
    }

    /**
     * Caller-held handle for one block. The id and generation identify it in the registry, so a
     * handle outliving its block releases nothing.
     */
    public static final class BarcodeEventBlock implements AutoCloseable {

        private final long blockId;
        private final long blockGeneration;
        private final AtomicBoolean closed = new AtomicBoolean();

        private BarcodeEventBlock(long blockId, long blockGeneration) {

            this.blockId = blockId;
            this.blockGeneration = blockGeneration;
        }

        /**
         * The returned Runnable runs the callback and then releases the block, whether the
         * callback completes or throws.
         */
        public Runnable releaseAfter(Runnable callback) {

            return () -> {
                try {
                    callback.run();
                } finally {
                    close();
                }
            };
        }

        @Override
        public void close() {

            // compareAndSet makes close idempotent: repeated or concurrent calls release the block
            // only once.
            if (closed.compareAndSet(false, true)) {
                releaseBarcodeEventBlock(blockId, blockGeneration);
            }
        }
    }

    /**
     * Only PaymentSystemBarcodeListener scenarios are considered. A string that matches the
     * pattern but is also a valid marked code is left for the marked-code step.
     */
    private static boolean isPaymentSystemBarcode(String barcode, Scenario<?, ?> currentScenario) {
        if (!(currentScenario instanceof PaymentSystemBarcodeListener)) {
            return false;
        }

        Matcher matcher = INTERNET_BANK_BARCODE.matcher(barcode);
        if (!matcher.matches()) {
            return false;
        }

        if (EdoUtils.isValid(barcode)) {
            return false;
        }

        Map<PaymentExtDataKey, String> barcodeData = new HashMap<>();
        String bankId = matcher.group(1);
        PaymentExtDataKey key = null;
        // Even-numbered groups are parsed as keys, and the next non-null odd-numbered group
        // becomes that key's value. A key that parses to null causes its value to be skipped. For
        // "BANK1;ORDER:42", group 2 "ORDER" is parsed, group 3 "42" is stored under it if parsing
        // yields a key, and the missing optional groups are null and skipped.
        for (int i = 2; i < matcher.groupCount(); i++) {
            String value = matcher.group(i);
            if (value != null) {
                if (i % 2 == 0) {
                    key = PaymentExtDataKey.parse(value);
                } else  if (key != null) {
                    barcodeData.put(key, value);
                    key = null;
                }
            }
        }

        executeEventSafely(currentScenario, PaymentSystemBarcodeListener.class, l -> l.eventPaymentSystemBarcode(bankId, barcodeData));
        return true;
    }

    /**
     * Accepts only strings passing the EAN-13, EAN-8 or UPC-A check used by Validators.
     */
    private static boolean isValidProductBarcode(String barcode) {
        return Validators.isEAN13correct(barcode) || Validators.isEAN8correct(barcode) || Validators.isUPC12correct(barcode);
    }

    /**
     * Returns null while the catalog bean is unavailable; otherwise the result is whatever
     * processBarcode returns.
     */
    private static ProductEntity findProductByBarcode(final String barcode) {
        return catalog != null ? catalog.processBarcode(barcode) : null;
    }

    /**
     * Used for both barcodes and magnetic tracks. Non-listener scenarios return false before the
     * card service is queried.
     */
    private static boolean isDiscountCard(Scenario<?, ?> currentScenario, @NotNull final String cardNumber) {
        if (!(currentScenario instanceof DiscountCardEventListener)) {
            return false;
        }

        final String foundCard = cardsService.findCardByNumber(cardNumber);

        if (foundCard == null) {
            return false;
        }

        executeEventSafely(currentScenario, DiscountCardEventListener.class, listener -> listener.onDiscountCard(foundCard));
        return true;
    }

    /**
     * UI helpers skip DaemonManager and call the listener on the caller's thread.
     */
    private static <T> void performUIEventOnCurrentScenario(Class<T> listener, Consumer<T> consumer) {
        ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> performUIEvent(scenario, listener, consumer));
    }

    private static <T> void performUIEventOnCurrentScenarioWithLock(Class<T> listener, Consumer<T> consumer) {
        ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> performUIEventWithLock(scenario, listener, consumer));
    }

    private static <T> void performEventOnCurrentScenario(Class<T> listener, Consumer<T> consumer) {
        ScenarioExecutionManager.getCurrentScenario().ifPresent(scenario -> performEvent(scenario, listener, consumer));
    }


    /**
     * Runs the listener inline under the scenario class lock, keyed by the listener's simple name.
     */
    private static <T> void performUIEventWithLock(Scenario<?, ?> scenario, Class<T> listener, Consumer<T> consumer) {
        executeOnAssignableWithLock(scenario, listener, () -> executeEvent(scenario, listener, consumer));
    }

    private static <T> void performUIEvent(Scenario<?, ?> scenario, Class<T> listener, Consumer<T> consumer) {
        executeOnAssignable(scenario, listener, () -> executeEvent(scenario, listener, consumer));
    }

    /**
     * Notifies daemons first, then the scenario. The scenario part runs under its lock and,
     * outside barcode dispatch, asynchronously.
     */
    private static <T> void performEvent(Scenario<?, ?> scenario, Class<T> listener, Consumer<T> consumer) {
        DaemonManager.performEvent(listener, consumer);
        executeOnAssignableWithLock(scenario, listener, () -> executeEventSafely(scenario, listener, consumer));
    }

    /**
     * The runtime class check guards the cast in executeEvent.
     */
    private static <T> void executeOnAssignable(Scenario<?, ?> scenario, Class<T> listener, Runnable runnable) {
        if (listener.isAssignableFrom(scenario.getClass())) {
            runnable.run();
        }
    }

    private static <T> void executeOnAssignableWithLock(Scenario<?, ?> scenario, Class<T> listener, Runnable runnable) {
        if (listener.isAssignableFrom(scenario.getClass())) {
            ScenarioExecutionManager.getLockForScenario(scenario.getClass()).tryExecuteWithLock(listener.getSimpleName(), runnable);
        }
    }

    /**
     * Outside barcode dispatch, the listener runs asynchronously on CoreExecutor, tagged with the
     * scenario class and the listener's short name, so the caller does not wait.
     */
    private static <T> void executeEventSafely(Scenario<?, ?> scenario, Class<T> listener, Consumer<T> consumer) {
		if (Boolean.TRUE.equals(synchronousBarcodeDispatch.get())) {
			executeEvent(scenario, listener, consumer);
			return;
		}
		CoreExecutor.runAsync(() -> executeEvent(scenario, listener, consumer), scenario.getClass(), ClassUtils.getShortClassName(listener));
	}

    /**
     * Any Exception from the listener ends the scenario with the wrapped error instead of reaching
     * the event source.
     */
    private static <T> void executeEvent(Scenario<?, ?> scenario, Class<T> listener, Consumer<T> consumer) {
        try {
            consumer.accept(listener.cast(scenario));
        } catch (final Exception e) {
            scenario.onFinishWithError(ScenarioException.wrap(e));
        }
    }

    public static void onCatalogEditModeActivated() {
        performUIEventOnCurrentScenario(TileCatalogEditModeEventListener.class, TileCatalogEditModeEventListener::onCatalogEditModeActivated);
    }

    private static void eventCloseDrawer() {
        performUIEventOnCurrentScenario(CashDrawerEventListener.class, CashDrawerEventListener::eventCloseDrawer);
    }

    /**
     * Order matters: staff cards are checked on track 1 and then track 2, discount cards on track
     * 2 before track 1, and only unmatched data reaches CardEventListener with both tracks.
     */
    public static void eventMSR(String track1, String track2) {
    	Optional<Scenario<?, ?>> currentScenarioOptional = ScenarioExecutionManager.getCurrentScenario();
    	if (!currentScenarioOptional.isPresent()) {
    		return;
    	}  
    	
    	Scenario<?,?> currentScenario = currentScenarioOptional.get();
    	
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

    public static void eventRawKey(final Key key) {
        performEventOnCurrentScenario(RawKeyListener.class, listener -> listener.onRawKey(key));
    }

    /**
     * Always returns true, regardless of whether any scenario handled the copy.
     */
    public static boolean eventCopy() {
        performEventOnCurrentScenario(RawKeyListener.class, RawKeyListener::onCopy);

        return true;
    }

    /**
     * The clipboard is read before delivery, and a failure there is only logged. pasted stays null
     * when no RawKeyListener answers.
     */
    public static boolean eventPaste() {
        AtomicReference<Boolean> pasted = new AtomicReference<>();

        try {
            String clipboard = SystemUtils.getClipboardString();
            performEventOnCurrentScenario(RawKeyListener.class, listener -> pasted.set(listener.onPaste(clipboard)));
        } catch (Exception e) {
            log.warn("Can't paste. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }

        // Waits for the listener's answer using the two durations. When waitObject yields null,
        // for example because no scenario set a value, true is returned.
        return Optional.ofNullable(ThreadUtils.waitObject(pasted::get, Duration.ofMillis(100), Duration.ofSeconds(1))).orElse(true);
    }

    private static void onCardRead(String track1, String track2) {
        performUIEventOnCurrentScenario(CardEventListener.class, listener -> listener.onCardRead(track1, track2));
    }

    public static void eventLogout() {
        performEventOnCurrentScenario(UserEventListener.class, UserEventListener::onLogout);
    }

    /**
     * Both shutdown entry points wait for completion through ShutdownScenario; they differ only in
     * exit status and reason.
     */
    public static void eventShutdownByHardButton() {
        Scenario.execute(ShutdownScenario.class, ShutdownParams.waitForFinish(VikiExitStatus.SHUTDOWN, ExitReason.HARD_BUTTON));
    }
    
    public static void eventShutdownByBrowserClosure() {
    	final ShutdownParams params = ShutdownParams.waitForFinish(VikiExitStatus.EXIT, ExitReason.CLOSE_BROWSER);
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

    public static void onSort() {
        performUIEventOnCurrentScenario(SortListener.class, SortListener::onSort);
    }

    public static void onFilter() {
        performUIEventOnCurrentScenario(FilterListener.class, FilterListener::onFilter);
    }

    public static void onTruck() {
        performUIEventOnCurrentScenario(TruckListener.class, TruckListener::onTruck);
    }

    public static void onTap() {
        performUIEventOnCurrentScenario(TapListener.class, TapListener::onTap);
    }

    public static void onUpdateAvailable(final Version version) {
        performEventOnCurrentScenario(UpdateAvailableListener.class, updateAvailableListener -> updateAvailableListener.updateAvailable(version));
    }

    public static void onShowScreensaver() {
        performEventOnCurrentScenario(IdleEventListener.class, IdleEventListener::onIdle);
    }

    /**
     * The inner check re-reads the current scenario when the listener runs, so the callback is
     * skipped if no scenario is current by then.
     */
    public static void onChangeWeight(final WeightInfo weight) {
    	performEventOnCurrentScenario(ScalesEventListener.class, t -> ScenarioExecutionManager.getCurrentScenario().ifPresent(s -> t.onWeightChanged(weight)));
    }

    public static void onScalesError(final String message) {
        performEventOnCurrentScenario(ScalesEventListener.class, t -> ScenarioExecutionManager.getCurrentScenario().ifPresent(s -> t.onScalesError(message)));
    }

    /**
     * The scales status item is updated before scenarios are notified, so it changes even when no
     * ScalesEventListener is current.
     */
    public static void onScalesOnline() {
        StatusManager.SCALES.hide();

        performEventOnCurrentScenario(ScalesEventListener.class, t -> ScenarioExecutionManager.getCurrentScenario().ifPresent(s -> t.onScalesOnline()));
    }

    public static void onScalesOffline() {
        StatusManager.SCALES.show();

        performEventOnCurrentScenario(ScalesEventListener.class, t -> ScenarioExecutionManager.getCurrentScenario().ifPresent(s -> t.onScalesOffline()));
    }

    public static void eventInputPriceAndQuant(Long price, Long quant) {
        performEventOnCurrentScenario(InputPriceAndQuantEventListener.class, listener -> listener.onInputPriceAndQuant(price, quant));
    }

    public static void eventUSBStorageInserted(final Path storageRoot) {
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

    public static void eventUTMUpdateNotExists() {
        performEventOnCurrentScenario(UpdateEventListener.class, UpdateEventListener::eventUTMUpdateNotExists);
    }

    public static void eventUTMUpdateExists() {
        performEventOnCurrentScenario(UpdateEventListener.class, UpdateEventListener::eventUTMUpdateExists);
    }

    public static void eventKabinetUTMUpdateExists() {
        performEventOnCurrentScenario(UpdateEventListener.class, UpdateEventListener::eventKabinetUTMUpdateExists);
    }

    public static void onSelectPurchasePosition(long positionId) {
        performUIEventOnCurrentScenario(PurchaseListener.class, listener -> listener.onSelectPurchasePosition(positionId));
    }

    public static void onDeletePressed() {
        performUIEventOnCurrentScenario(DeleteEventListener.class, DeleteEventListener::eventDeletePressed);
    }

    public static void eventGoodsImportUSBExists(final Set<Path> files) {
        performUIEventOnCurrentScenario(GoodsImportFilesEventListener.class, listener -> listener.eventGoodsImportFilesExists(files));
    }

    public static void editTileGroup(final TileGroupServerAction serverAction) {
        performUIEventOnCurrentScenario(TileGroupEventListener.class, listener -> listener.tileGroupSelectedToEdit(serverAction));
    }

    public static void editTileGroupInHeader(final HeaderToolServerAction action) {
        performUIEventOnCurrentScenario(TileGroupEventListener.class, listener -> listener.tileSubGroupSelectedToEdit(action));
    }

    public static void eventEgaisDocumentPositionSelected(String positionIdentity) {
        performUIEventOnCurrentScenarioWithLock(EgaisEventListener.class, listener -> listener.egaisDocumentPositionSelected(positionIdentity));
    }

    public static void eventTimeChanged() {
        performEventOnCurrentScenario(TimeEventListener.class, TimeEventListener::timeChanged);
    }

    public static void eventBannerUpdate() {
        performEventOnCurrentScenario(BannerUpdateListener.class, BannerUpdateListener::updateShiftState);
    }

    public static void eventChoosePaymentType(final CustomerDisplayPaymentType customerDisplayPaymentType) {
        performEventOnCurrentScenario(PaymentTypeListener.class, listener -> listener.onPaymentTypeSelect(customerDisplayPaymentType));
    }

    /**
     * Scenarios hear the new status before the status bar changes.
     */
    public static void eventBarcodeStatus(final ScannerSearchStatus status) {
        performEventOnCurrentScenario(ScannerStatusListener.class, listener -> listener.onChangeScannerStatus(status));

        // Without a status manager only the listeners are informed. The statuses named by toRemove
        // are cleared even for a null status, which then adds nothing.
        StatusManager statusManager = UIManager.getUISync().getStatusManager();
        if (statusManager != null) {
            statusManager.removeStatuses(ScannerSearchStatus.toRemove(status));
            if (status == null) {
                return;
            }

            // Temporary statuses go through addTemporaryStatus; all others are added as ordinary
            // statuses.
            if (status.isTemporary()) {
                statusManager.addTemporaryStatus(status.getStatusItem(), status.getStatusMessage());
            } else {
                statusManager.addStatus(status.getStatusItem(), status.getStatusMessage());
            }
        }
    }
}
