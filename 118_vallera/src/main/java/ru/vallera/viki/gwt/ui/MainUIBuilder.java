/*
 * Builds the whole UI once and keeps it as a lazily created single instance. The constructor
 * creates the application-level objects first, then the components, then the places. Last, it
 * wires all of them into one GwtUIImpl, which getMainUI hands out as GwtUI. Each created place and
 * component is passed to the main UI.
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.gwt.dialogs.Dialog;
import ru.vallera.viki.gwt.main.Core;
import ru.vallera.viki.gwt.main.GwtUI;
import ru.vallera.viki.gwt.main.Keyboard;
import ru.vallera.viki.gwt.main.properties.PropertyHandler;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlace;
import ru.vallera.viki.gwt.places.common.Header;
import ru.vallera.viki.gwt.places.common.Menu;
import ru.vallera.viki.gwt.places.common.PanicPlace;
import ru.vallera.viki.gwt.places.common.ScreenSaverPlace;
import ru.vallera.viki.gwt.places.common.Status;
import ru.vallera.viki.gwt.places.common.UpgradeDownloaderPlace;
import ru.vallera.viki.gwt.places.loader.LoaderPlace;
import ru.vallera.viki.gwt.places.login.LoginPlace;
import ru.vallera.viki.gwt.places.recovery.RecoveryPlace;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlace;
import ru.vallera.viki.gwt.places.sale.Purchase;
import ru.vallera.viki.gwt.places.sale.Tiles;
import ru.vallera.viki.gwt.places.search.SearchPlace;
import ru.vallera.viki.gwt.places.settings.SettingsPlace;
import ru.vallera.viki.gwt.places.shift.ShiftsPlace;

/**
 * Билдер основной поверхности UI
 */
public class MainUIBuilder {

	private static MainUIBuilder instance;

	private GwtUIImpl mainUI;

	//App Level
	private Core core;
	private PropertyHandler propertyHandler;

	//Elements Level
	private Dialog dialog; //TODO что делать с ним?
	private Menu menu; //TODO что делать с ним?
	private Status status;
	private Header header;
	private Purchase purchase;
	private Keyboard keyboard;
	private Tiles tiles;

	//Place Level
	private CommonPurchasePlace commonPurchasePlace;
	private LoaderPlace loaderPlace;
	private ShiftsPlace shiftsPlace;
	private SettingsPlace settingsPlace;
	private RecoveryPlace recoveryPlace;
	private LoginPlace loginPlace;
	private PanicPlace panicPlace;
	private ScreenSaverPlace screenSaverPlace;
	private UpgradeDownloaderPlace upgradeDownloaderPlace;
	private SearchPlace searchPlace;
	private AcceptancePlace acceptancePlace;
	private FirstStartWizardPlaceImpl firstStartWizardPlace;

	public static MainUIBuilder getInstance() {
		// The instance is built on the first call and reused afterwards, and construction of the
		// full UI happens inside that first call.
		if (instance == null) {
			instance = new MainUIBuilder();
		}
		return instance;
	}

	private MainUIBuilder() {
		createCommons();
		createComponent();
		createPlaces();
		// createMainUI runs last because it only reads the fields that the three earlier steps
		// fill; moved earlier, it would pass nulls to the setters.
		createMainUI();
	}

	private void createCommons() {
		core = new CoreImpl();
		propertyHandler = new PropertyHandlerImpl();
	}

	private void createComponent() {
		keyboard = new KeyboardImpl();
		// The keyboard is created first because DialogImpl takes it in its constructor.
		dialog = new DialogImpl(keyboard);
		purchase = new PurchaseImpl();
		tiles = new TilesImpl();

		status = new StatusImpl();
		header = new HeaderImpl();

		menu = new MenuImpl();
	}

	private void createPlaces() {
		loaderPlace = new LoaderPlaceImpl();
		commonPurchasePlace = new CommonPurchasePlaceImpl();
		shiftsPlace = new ShiftsPlaceImpl();
		acceptancePlace = new AcceptancePlaceImpl();
		settingsPlace = new SettingsPlaceImpl();
		recoveryPlace = new RecoveryPlaceImpl();
		loginPlace = new LoginPlaceImpl();
		panicPlace = new PanicPlaceImpl();
		screenSaverPlace = new ScreenSaverPlaceImpl();
		upgradeDownloaderPlace = new UpgradeDownloaderPlaceImpl();
		// Unlike the other places, this field is typed as the concrete class rather than an
		// interface.
		firstStartWizardPlace = new FirstStartWizardPlaceImpl();
		searchPlace = new SearchPlaceImpl();
	}

	private void createMainUI() {
		mainUI = new GwtUIImpl();

		// Places are set first, then core, the property handler and the components, and each
		// setter receives the object created above.
		mainUI.setLoaderPlace(loaderPlace);
		mainUI.setCommonPurchasePlace(commonPurchasePlace);
		mainUI.setShiftsPlace(shiftsPlace);
		mainUI.setSettingsPlace(settingsPlace);
		mainUI.setRecoveryPlace(recoveryPlace);
		mainUI.setLoginPlace(loginPlace);
		mainUI.setScreenSaverPlace(screenSaverPlace);
		mainUI.setUpgradeDownloaderPlace(upgradeDownloaderPlace);
		mainUI.setFirstStartWizardPlace(firstStartWizardPlace);
		mainUI.setPanicPlace(panicPlace);
		mainUI.setSearchPlace(searchPlace);
		mainUI.setAcceptancePlace(acceptancePlace);

		mainUI.setCore(core);
		mainUI.setPropertyHandler(propertyHandler);
		mainUI.setStatus(status);
		mainUI.setHeader(header);
		mainUI.setKeyboard(keyboard);
		mainUI.setDialog(dialog);
		mainUI.setMenu(menu);
		mainUI.setPurchase(purchase);
		mainUI.setTiles(tiles);

		// Runs after all twelve places and the nine application and component objects have been
		// set on mainUI.
		mainUI.proxyWrapping();
	}

	/**
	 * Возвращает UI
	 * @return основной view
	 */
	public GwtUI getMainUI() {
		// Always returns the same GwtUIImpl that the constructor built for this instance.
		return mainUI;
	}

}
