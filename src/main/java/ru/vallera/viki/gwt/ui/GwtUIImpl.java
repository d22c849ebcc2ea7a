/*
 * Holds the UI's parts, one field for each, filled through the package-private setters. They are
 * handed out in three ways: typed getters as managers for the program, the same objects as clients
 * for the RPC services, and lookup by type for fields marked with UI. proxyWrapping must run after
 * all the setters, since it copies the fields into the parts list that findManagerByType and
 * injectUIHere search. The event transfer is kept in an awaiter, so services that ask for it
 * before it is set get it once it arrives.
 */
package ru.vallera.viki.gwt.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.dialogs.base.DialogClient;
import ru.vallera.viki.gwt.core.client.menu.MenuClient;
import ru.vallera.viki.gwt.core.client.places.AcceptancePlaceClient;
import ru.vallera.viki.gwt.core.client.places.CommonPurchasePlaceClient;
import ru.vallera.viki.gwt.core.client.places.CoreClient;
import ru.vallera.viki.gwt.core.client.places.FirstStartWizardPlaceClient;
import ru.vallera.viki.gwt.core.client.places.HeaderClient;
import ru.vallera.viki.gwt.core.client.places.KeyboardClient;
import ru.vallera.viki.gwt.core.client.places.LoginPlaceClient;
import ru.vallera.viki.gwt.core.client.places.PanicPlaceClient;
import ru.vallera.viki.gwt.core.client.places.PurchaseClient;
import ru.vallera.viki.gwt.core.client.places.ScreenSaverPlaceClient;
import ru.vallera.viki.gwt.core.client.places.SearchPlaceClient;
import ru.vallera.viki.gwt.core.client.places.ShiftsPlaceClient;
import ru.vallera.viki.gwt.core.client.places.StatusClient;
import ru.vallera.viki.gwt.core.client.places.TilesClient;
import ru.vallera.viki.gwt.core.client.places.UpgradeDownloaderPlaceClient;
import ru.vallera.viki.gwt.core.client.properties.PropertyHandlerClient;
import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.EventTransfer;
import ru.vallera.viki.gwt.dialogs.Dialog;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.Shadow;
import ru.vallera.viki.gwt.main.Core;
import ru.vallera.viki.gwt.main.CoreManager;
import ru.vallera.viki.gwt.main.GwtUI;
import ru.vallera.viki.gwt.main.Keyboard;
import ru.vallera.viki.gwt.main.KeyboardManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.main.properties.PropertyHandler;
import ru.vallera.viki.gwt.main.properties.PropertyHandlerManager;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlace;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.gwt.places.common.Header;
import ru.vallera.viki.gwt.places.common.HeaderManager;
import ru.vallera.viki.gwt.places.common.Menu;
import ru.vallera.viki.gwt.places.common.MenuManager;
import ru.vallera.viki.gwt.places.common.PanicPlace;
import ru.vallera.viki.gwt.places.common.PanicPlaceManager;
import ru.vallera.viki.gwt.places.common.ScreenSaverPlace;
import ru.vallera.viki.gwt.places.common.ScreenSaverPlaceManager;
import ru.vallera.viki.gwt.places.common.Status;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.common.UpgradeDownloaderPlace;
import ru.vallera.viki.gwt.places.common.UpgradeDownloaderPlaceManager;
import ru.vallera.viki.gwt.places.loader.LoaderPlace;
import ru.vallera.viki.gwt.places.loader.LoaderPlaceManager;
import ru.vallera.viki.gwt.places.login.LoginPlace;
import ru.vallera.viki.gwt.places.login.LoginPlaceManager;
import ru.vallera.viki.gwt.places.recovery.RecoveryPlace;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlace;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.Purchase;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.gwt.places.sale.Tiles;
import ru.vallera.viki.gwt.places.sale.TilesManager;
import ru.vallera.viki.gwt.places.search.SearchPlace;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlace;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.gwt.places.shift.ShiftsPlace;
import ru.vallera.viki.gwt.places.shift.ShiftsPlaceManager;
import ru.vallera.viki.gwt.places.wizard.FirstStartWizardPlaceManager;

/**
 * The whole UI: holds every part and place that {@link MainUIBuilder} makes, gives the managers
 * to the program (also into its {@link UI} fields) and the clients to the RPC services.
 */
class GwtUIImpl implements GwtUI {

	private static final Logger log = LoggerFactory.getLogger(GwtUIImpl.class);

	/**
	 * Set through setEventTransfer; services register handlers for it through
	 * waitForTransferVikiValueAwaiter, either before or after it is set.
	 */
	private final VikiValueAwaiter<EventTransfer<Event>> transfer = new VikiValueAwaiter<>("GwtUI event transfer");
	/**
	 * Search order of findManagerByType: the first part matching a type wins, so order decides the
	 * answer when several parts implement the requested type.
	 */
	private final List<Object> parts = new ArrayList<>();

	/**
	 * Every part field stays null until its setter runs; most parts are returned by both a manager
	 * getter and a client getter.
	 */
	private LoaderPlace loaderPlace;
	private CommonPurchasePlace commonPurchasePlace;
	private ShiftsPlace shiftsPlace;
	/**
	 * The settings place has a manager getter but no client getter.
	 */
	private SettingsPlace settingsPlace;
	/**
	 * recoveryPlace has no getter at all; it is reachable only through findManagerByType and UI
	 * fields.
	 */
	private RecoveryPlace recoveryPlace;
	private LoginPlace loginPlace;
	private ScreenSaverPlace screenSaverPlace;
	private UpgradeDownloaderPlace upgradeDownloaderPlace;
	/**
	 * Kept as the implementation class, because the same object is returned as both the wizard's
	 * manager and its client.
	 */
	private FirstStartWizardPlaceImpl firstStartWizardPlace;
	private PanicPlace panicPlace;
	private SearchPlace searchPlace;
	private AcceptancePlace acceptancePlace;
	private Core core;
	private PropertyHandler propertyHandler;
	private Status status;
	private Header header;
	private Keyboard keyboard;
	private Dialog dialog;
	private Menu menu;
	private Purchase purchase;
	private Tiles tiles;

	/**
	 * Called once every part is set: collects the parts the managers are looked up in, and lets
	 * the entities send their property changes through the property handler.
	 */
	void proxyWrapping() {
		// Cleared first, so a second run rebuilds the list instead of adding each part twice.
		parts.clear();
		// Core and the shared parts come before the places, so for a type both kinds implement, a
		// shared part is found first.
		parts.add(core);
		parts.add(propertyHandler);
		parts.add(dialog);
		parts.add(keyboard);
		parts.add(status);
		parts.add(header);
		parts.add(menu);
		parts.add(purchase);
		parts.add(tiles);
		// A part whose setter was never called is added as null; isInstance is false for null, so
		// lookups skip it.
		parts.add(loaderPlace);
		parts.add(commonPurchasePlace);
		parts.add(shiftsPlace);
		parts.add(settingsPlace);
		parts.add(recoveryPlace);
		parts.add(loginPlace);
		parts.add(screenSaverPlace);
		parts.add(upgradeDownloaderPlace);
		parts.add(firstStartWizardPlace);
		parts.add(panicPlace);
		parts.add(searchPlace);
		parts.add(acceptancePlace);
		// A static setting on Shadow, done once the handler field is set; each run replaces it
		// with the current handler.
		Shadow.setPropertyHandler(propertyHandler);
	}

	/**
	 * The first part that is of the given type, null if none.
	 */
	@Override
	public Object findManagerByType(Class<?> aClass) throws IllegalAccessException {
		// Linear scan in list order; before proxyWrapping the list is empty and every lookup
		// returns null.
		for (Object part : parts) {
			if (aClass.isInstance(part)) {
				return part;
			}
		}
		return null;
	}

	/**
	 * Fills the {@link UI} fields of the object (and of its super classes) with the parts of their
	 * types.
	 */
	@Override
	public void injectUIHere(Object injectApp) {
		// Climbs from the object's class through its superclasses, stopping before Object, so UI
		// fields declared in a parent class are filled too.
		for (Class<?> type = injectApp.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			// getDeclaredFields returns this class's own fields, private ones included, which is
			// why the loop climbs the hierarchy.
			for (Field field : type.getDeclaredFields()) {
				if (!field.isAnnotationPresent(UI.class)) {
					continue;
				}
				try {
					// The field's declared type is the lookup key: a field of type DialogManager
					// gets the first part in parts that implements DialogManager.
					Object part = findManagerByType(field.getType());
					// A missing part only logs a warning and leaves the field as it was; the other
					// fields are still filled.
					if (part == null) {
						log.warn("No UI part of type {} for {}", field.getType().getName(), type.getName());
						continue;
					}
					// Needed to write private fields.
					field.setAccessible(true);
					field.set(injectApp, part);
				} catch (IllegalAccessException e) {
					// A field that can't be set is logged and skipped; the exception does not stop
					// the injection of the rest.
					log.error("Can't set UI field {} of {}", field.getName(), type.getName(), e);
				}
			}
		}
	}

	@Override
	public void setEventTransfer(EventTransfer<Event> eventTransfer) {
		// Hands the transfer to the handlers queued through waitForTransferVikiValueAwaiter.
		transfer.set(eventTransfer);
	}

	@Override
	public void waitForTransferVikiValueAwaiter(Consumer<EventTransfer<Event>> transferHandler) {
		// The caller does not block; the handler receives the transfer through asyncAwait.
		transfer.asyncAwait(transferHandler);
	}

	// ---------------- managers ----------------

	@Override
	public CoreManager getCoreManager() {
		// Each getter returns its field as it is, null included, and none waits for the setter.
		// Core is returned here as CoreManager and again in getCoreClient: one object, two views.
		return core;
	}

	@Override
	public DialogManager getDialogManager() {
		// The same dialog part comes back as DialogClient in getDialogClient.
		return dialog;
	}

	@Override
	public StatusManager getStatusManager() {
		return status;
	}

	@Override
	public HeaderManager getHeaderManager() {
		return header;
	}

	@Override
	public SearchPlaceManager getSearchManager() {
		// Returns the search place itself, which getSearchPlaceClient also returns.
		return searchPlace;
	}

	@Override
	public ScreenSaverPlaceManager getScreenSaverManager() {
		return screenSaverPlace;
	}

	@Override
	public UpgradeDownloaderPlaceManager getUpgradeDownloaderPlaceManager() {
		return upgradeDownloaderPlace;
	}

	@Override
	public FirstStartWizardPlaceManager getFirstStartWizardPlaceManager() {
		// Possible because the field holds the implementation, which is also what
		// getFirstStartWizardPlaceClient returns.
		return firstStartWizardPlace;
	}

	@Override
	public PanicPlaceManager getPanicManager() {
		return panicPlace;
	}

	@Override
	public PropertyHandlerManager getPropertyHandlerManager() {
		// PropertyServiceImpl gets this same object through getPropertyHandlerClient.
		return propertyHandler;
	}

	@Override
	public PurchaseManager getPurchaseManager() {
		// PurchaseServiceImpl gets this same object through getPurchaseClient.
		return purchase;
	}

	@Override
	public TilesManager getTilesManager() {
		return tiles;
	}

	@Override
	public LoaderPlaceManager getLoaderPlaceManager() {
		return loaderPlace;
	}

	@Override
	public CommonPurchasePlaceManager getSalePlaceManager() {
		// The sale getters return the common purchase place, whose mode names the screen shown.
		return commonPurchasePlace;
	}

	@Override
	public AcceptancePlaceManager getAcceptancePlaceManager() {
		return acceptancePlace;
	}

	@Override
	public SettingsPlaceManager getSettingsPlaceManager() {
		return settingsPlace;
	}

	@Override
	public ShiftsPlaceManager getShiftsPlaceManager() {
		return shiftsPlace;
	}

	@Override
	public LoginPlaceManager getLoginPlaceManager() {
		return loginPlace;
	}

	@Override
	public MenuManager getMenuManager() {
		return menu;
	}

	@Override
	public KeyboardManager getKeyboardManager() {
		// The keyboard part, also returned as KeyboardClient.
		return keyboard;
	}

	// ---------------- clients ----------------

	@Override
	public CoreClient getCoreClient() {
		return core;
	}

	@Override
	public DialogClient getDialogClient() {
		return dialog;
	}

	@Override
	public StatusClient getStatusClient() {
		// StatusServiceImpl takes its client from here.
		return status;
	}

	@Override
	public ScreenSaverPlaceClient getScreenSaverPlaceClient() {
		return screenSaverPlace;
	}

	@Override
	public UpgradeDownloaderPlaceClient getUpgradeDownloaderPlaceClient() {
		// UpgradeDownloaderServiceImpl takes its client from here.
		return upgradeDownloaderPlace;
	}

	@Override
	public FirstStartWizardPlaceClient getFirstStartWizardPlaceClient() {
		return firstStartWizardPlace;
	}

	@Override
	public PanicPlaceClient getPanicPlaceClient() {
		// PanicServiceImpl takes its client from here.
		return panicPlace;
	}

	@Override
	public PurchaseClient getPurchaseClient() {
		return purchase;
	}

	@Override
	public TilesClient getFastTilesClient() {
		// Same tiles object as getTilesManager.
		return tiles;
	}

	@Override
	public PropertyHandlerClient getPropertyHandlerClient() {
		return propertyHandler;
	}

	@Override
	public LoginPlaceClient getLoginPlaceClient() {
		// LoginServiceImpl takes its client from here.
		return loginPlace;
	}

	@Override
	public CommonPurchasePlaceClient getSalePlaceClient() {
		return commonPurchasePlace;
	}

	@Override
	public ShiftsPlaceClient getShiftsPlaceClient() {
		// ShiftsServiceImpl takes its client from here.
		return shiftsPlace;
	}

	@Override
	public HeaderClient getHeaderClient() {
		// HeaderServiceImpl takes its client from here.
		return header;
	}

	@Override
	public MenuClient getMenuClient() {
		// MenuServiceImpl takes its client from here.
		return menu;
	}

	@Override
	public SearchPlaceClient getSearchPlaceClient() {
		return searchPlace;
	}

	@Override
	public KeyboardClient getKeyboardClient() {
		return keyboard;
	}

	@Override
	public AcceptancePlaceClient getAcceptancePlaceClient() {
		return acceptancePlace;
	}

	// ---------------- setters of MainUIBuilder ----------------

	void setLoaderPlace(LoaderPlace loaderPlace) {
		// Setters only store the part; the parts list and the UI field injection see it only after
		// proxyWrapping runs.
		this.loaderPlace = loaderPlace;
	}

	void setCommonPurchasePlace(CommonPurchasePlace commonPurchasePlace) {
		this.commonPurchasePlace = commonPurchasePlace;
	}

	void setShiftsPlace(ShiftsPlace shiftsPlace) {
		this.shiftsPlace = shiftsPlace;
	}

	void setSettingsPlace(SettingsPlace settingsPlace) {
		this.settingsPlace = settingsPlace;
	}

	void setRecoveryPlace(RecoveryPlace recoveryPlace) {
		this.recoveryPlace = recoveryPlace;
	}

	void setLoginPlace(LoginPlace loginPlace) {
		this.loginPlace = loginPlace;
	}

	void setScreenSaverPlace(ScreenSaverPlace screenSaverPlace) {
		this.screenSaverPlace = screenSaverPlace;
	}

	void setUpgradeDownloaderPlace(UpgradeDownloaderPlace upgradeDownloaderPlace) {
		this.upgradeDownloaderPlace = upgradeDownloaderPlace;
	}

	/**
	 * Takes the implementation class, to match the field.
	 */
	void setFirstStartWizardPlace(FirstStartWizardPlaceImpl firstStartWizardPlace) {
		this.firstStartWizardPlace = firstStartWizardPlace;
	}

	void setPanicPlace(PanicPlace panicPlace) {
		this.panicPlace = panicPlace;
	}

	void setSearchPlace(SearchPlace searchPlace) {
		this.searchPlace = searchPlace;
	}

	void setAcceptancePlace(AcceptancePlace acceptancePlace) {
		this.acceptancePlace = acceptancePlace;
	}

	void setCore(Core core) {
		this.core = core;
	}

	void setPropertyHandler(PropertyHandler propertyHandler) {
		// Shadow gets this handler only when proxyWrapping runs, not here.
		this.propertyHandler = propertyHandler;
	}

	void setStatus(Status status) {
		this.status = status;
	}

	void setHeader(Header header) {
		this.header = header;
	}

	void setKeyboard(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	void setMenu(Menu menu) {
		this.menu = menu;
	}

	void setPurchase(Purchase purchase) {
		this.purchase = purchase;
	}

	void setTiles(Tiles tiles) {
		this.tiles = tiles;
	}
}
