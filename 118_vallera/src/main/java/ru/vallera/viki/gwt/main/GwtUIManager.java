/*
 * Declares one access point for the UI's managers: a getter for each manager, a lookup by class
 * that may throw IllegalAccessException, and an entry point that accepts any object for injection.
 * Through it callers reach screens, dialogs, the header, menu, status, purchase tiles and the
 * on-screen keyboard.
 */
package ru.vallera.viki.gwt.main;

import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.properties.PropertyHandlerManager;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.gwt.places.common.HeaderManager;
import ru.vallera.viki.gwt.places.common.MenuManager;
import ru.vallera.viki.gwt.places.common.PanicPlaceManager;
import ru.vallera.viki.gwt.places.common.ScreenSaverPlaceManager;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.common.UpgradeDownloaderPlaceManager;
import ru.vallera.viki.gwt.places.loader.LoaderPlaceManager;
import ru.vallera.viki.gwt.places.login.LoginPlaceManager;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.gwt.places.sale.TilesManager;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.gwt.places.shift.ShiftsPlaceManager;
import ru.vallera.viki.gwt.places.wizard.FirstStartWizardPlaceManager;

/**
 * Интерфейс доступа к основным менеджерам UI
 *
 */
public interface GwtUIManager {

    /**
     * CoreManager covers the screensaver, hardware-button, shutdown and key-event handlers as well
     * as the exit call.
     */
    CoreManager getCoreManager();
    DialogManager getDialogManager();
    StatusManager getStatusManager();
    HeaderManager getHeaderManager();
    SearchPlaceManager getSearchManager();
    ScreenSaverPlaceManager getScreenSaverManager();
    UpgradeDownloaderPlaceManager getUpgradeDownloaderPlaceManager();
    FirstStartWizardPlaceManager getFirstStartWizardPlaceManager();
    PanicPlaceManager getPanicManager();
    PropertyHandlerManager getPropertyHandlerManager();
    PurchaseManager getPurchaseManager();
    TilesManager getTilesManager();
    LoaderPlaceManager getLoaderPlaceManager();
    /**
     * The getter name says sale, while the return type is CommonPurchasePlaceManager.
     */
    CommonPurchasePlaceManager getSalePlaceManager();
    AcceptancePlaceManager getAcceptancePlaceManager();
    SettingsPlaceManager getSettingsPlaceManager();
    ShiftsPlaceManager getShiftsPlaceManager();
    LoginPlaceManager getLoginPlaceManager();
    MenuManager getMenuManager();
    /**
     * KeyboardManager shows and hides the on-screen keyboard and forwards raw keys, copy and
     * paste.
     */
    KeyboardManager getKeyboardManager();

    /**
     * Callers must handle the checked IllegalAccessException declared here.
     */
    Object findManagerByType(final Class<?> aClass) throws IllegalAccessException;
    void injectUIHere(Object injectApp);

}
