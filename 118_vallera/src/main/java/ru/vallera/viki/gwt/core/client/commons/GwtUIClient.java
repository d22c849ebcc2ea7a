/*
 * Declares one entry point through which UI code reaches its clients: core, dialogs, status,
 * header, menu, keyboard, tiles and property handling, plus the clients for the screen saver,
 * upgrade, first-start wizard, panic, login, sale, purchase, shifts, search and acceptance places.
 * Besides these getters, it takes an event transfer through setEventTransfer. It also lets code
 * register a handler through waitForTransferVikiValueAwaiter, and that handler receives an
 * EventTransfer.
 */
package ru.vallera.viki.gwt.core.client.commons;

import java.util.function.Consumer;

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

public interface GwtUIClient {

    CoreClient getCoreClient();

    DialogClient getDialogClient();

    StatusClient getStatusClient();

    ScreenSaverPlaceClient getScreenSaverPlaceClient();

    UpgradeDownloaderPlaceClient getUpgradeDownloaderPlaceClient();

    FirstStartWizardPlaceClient getFirstStartWizardPlaceClient();

    PanicPlaceClient getPanicPlaceClient();

    PurchaseClient getPurchaseClient();

    /**
     * The getter name carries a Fast prefix, but the type it returns is the plain TilesClient.
     */
    TilesClient getFastTilesClient();

    PropertyHandlerClient getPropertyHandlerClient();

    LoginPlaceClient getLoginPlaceClient();

    /**
     * The getter is named for the sale place, yet it returns a CommonPurchasePlaceClient.
     */
    CommonPurchasePlaceClient getSalePlaceClient();

    ShiftsPlaceClient getShiftsPlaceClient();

    HeaderClient getHeaderClient();

    MenuClient getMenuClient();

    SearchPlaceClient getSearchPlaceClient();

    KeyboardClient getKeyboardClient();

    AcceptancePlaceClient getAcceptancePlaceClient();

    void setEventTransfer(EventTransfer<Event> transfer);

    /**
     * The handler accepts an EventTransfer of Event, which is the same type that setEventTransfer
     * takes.
     */
    void waitForTransferVikiValueAwaiter(Consumer<EventTransfer<Event>> transferHandler);

}
