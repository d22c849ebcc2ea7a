/*
 * Gives client widgets a short, static entry point to the GWT RPC services. Each nested
 * single-constant enum groups the calls of one service, and every method fetches that service's
 * lazily created proxy through a private accessor and forwards its arguments. Calls that need no
 * answer pass the shared CALLBACK. Calls that return data wrap a Consumer with consumerToCallback,
 * so the consumer runs only on success. EventTransfer hands the caller's own AsyncCallback
 * straight through. All calls are asynchronous: a method returns before the server answers, so a
 * consumer has not yet run when its method returns.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.SerializableThrowable;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.tasks.LoginTask;
import ru.vallera.viki.gwt.core.client.tasks.SearchTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;
import ru.vallera.viki.gwt.core.client.tasks.SummarizeTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;
import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;
import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;
import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;
import ru.vallera.viki.gwt.core.client.transfer.Event;
import ru.vallera.viki.gwt.core.client.transfer.TransferSettingsEvent;
import ru.vallera.viki.gwt.server.rpc.callbacks.BaseAsyncCallback;
import ru.vallera.viki.gwt.server.rpc.callbacks.VoidAsyncCallback;
import ru.vallera.viki.gwt.server.rpc.transfer.EventTransferService;
import ru.vallera.viki.gwt.server.rpc.transfer.EventTransferServiceAsync;

/**
 * Класс для отправки запросов на сервер. Задача очень несложная - обернуть AsyncCallback и дать ему более краткое имя
 * А также все вызовы, которым не требуется ответа от сервера передать в callback по умолчанию.
 */
public class Server {

    /**
     * Panic.panic writes each reported exception here at SEVERE before sending it, so the
     * exception is recorded on the client even if the RPC that follows fails.
     */
    private static final Logger log = Logger.getLogger("com.google.gwt");

    /**
     * One shared callback for every fire-and-forget call in this class. Results of those calls are
     * discarded, and whatever this instance does on failure applies to all of them alike.
     */
    private static final VoidAsyncCallback CALLBACK = VoidAsyncCallback.getInstance();

    // сервис окна с предложением обратиться в службу поддержки
    private static PanicServiceAsync panicInstance() {
        // Like every accessor below, returns the proxy cached in the service's App holder and
        // creates it on first use, so Server keeps no proxy fields of its own and never builds two
        // proxies for one service.
        return PanicService.App.getInstance();
    }

    private static EventTransferServiceAsync eventTransferInstance() {
        return EventTransferService.App.getInstance();
    }

    // сервис для обработки глобальных событий виджетов
    private static CoreServiceAsync coreInstance() {
        return CoreService.App.getInstance();
    }

    // сервис для работы с диалоговым окном
    private static DialogServiceAsync dialogInstance() {
        return DialogService.App.getInstance();
    }

    private static TilesServiceAsync tilesInstance() {
        return TilesService.App.getInstance();
    }

    private static KeyboardServiceAsync keyboardInstance() {
        return KeyboardService.App.getInstance();
    }

    // сервис для работы с закладкой purchase
    private static PurchaseServiceAsync purchaseInstance() {
        return PurchaseService.App.getInstance();
    }

    // сервис меню
    private static MenuServiceAsync menuInstance() {
        return MenuService.App.getInstance();
    }

    // сервис статус бара (время + уведомления)
    private static StatusServiceAsync statusInstance() {
        return StatusService.App.getInstance();
    }

    // сервис хэдера приложения
    private static HeaderServiceAsync headerInstance() {
        return HeaderService.App.getInstance();
    }

    private static LoginServiceAsync loginInstance() {
        return LoginService.App.getInstance();
    }

    private static SearchServiceAsync searchInstance() {
        return SearchService.App.getInstance();
    }

    private static ShiftsServiceAsync shiftInstance() {
        return ShiftsService.App.getInstance();
    }

    private static UpgradeDownloaderServiceAsync upgradeInstance() {
        return UpgradeDownloaderService.App.getInstance();
    }

    private static FirstStartWizardServiceAsync wizardInstance() {
        return FirstStartWizardService.App.getInstance();
    }

    public enum Core {
        I;

        public void keySequence(String text) {
            coreInstance().fireKeySequence(text, CALLBACK);
        }

        public void showScreensaver() {
            coreInstance().fireShowScreensaver(CALLBACK);
        }

        public void hideScreensaver() {
            coreInstance().fireHideScreensaver(CALLBACK);
        }

        public void hardwareButton(int keycode) {
            coreInstance().fireHardwareButton(keycode, CALLBACK);
        }

        /**
         * Like every Consumer method in this class, the consumer runs only from onSuccess. On a
         * failed call it is never invoked, so a caller waiting on it gets no signal through it.
         * The int result arrives boxed as Integer.
         */
        public void getIdleTimeout(Consumer<Integer> consumer) {
            coreInstance().getIdleTimeout(consumerToCallback(consumer));
        }

        public void isStandalone(Consumer<Boolean> consumer) {
            coreInstance().isStandalone(consumerToCallback(consumer));
        }

        public void getVersion(Consumer<String> consumer) {
            coreInstance().getVersion(consumerToCallback(consumer));
        }

        public void getLogo(Consumer<String> consumer) {
            coreInstance().getLogo(consumerToCallback(consumer));
        }

        public void getGoogleAnalyticsScript(Consumer<String> consumer) {
            coreInstance().getGoogleAnalyticsScript(consumerToCallback(consumer));
        }
    }

    public enum Purchase {
        I;
        public void subTotal() {
            purchaseInstance().fireSubTotal(CALLBACK);
        }

        public void defer() {
            purchaseInstance().fireDefer(CALLBACK);
        }

        public void clearPurchase() {
            purchaseInstance().fireClearPurchase(CALLBACK);
        }

        public void addCustomer() {
            purchaseInstance().fireAddCustomer(CALLBACK);
        }

        public void activateCard() {
            purchaseInstance().fireActivateCard(CALLBACK);
        }

        /**
         * Only getSummarizeTask returns data in this group; every other Purchase method is a
         * notification with no result.
         */
        public void getSummarizeTask(Consumer<SummarizeTask> consumer) {
            purchaseInstance().getSummarizeTask(consumerToCallback(consumer));
        }

        /**
         * keyEvent, backspaceEvent and delimiterEvent each send one edit for the given entityId as
         * a separate asynchronous request. Nothing here waits for one to finish before the next is
         * sent.
         */
        public void keyEvent(int entityId, char key) {
            purchaseInstance().fireKeyEvent(entityId, key, CALLBACK);
        }

        public void backspaceEvent(int entityId) {
            purchaseInstance().fireBackspaceEvent(entityId, CALLBACK);
        }

        public void delimiterEvent(int entityId, String text) {
            purchaseInstance().fireDelimiterEvent(entityId, text, CALLBACK);
        }

        public void setSummarizeShown(boolean isShown) {
            purchaseInstance().fireSetSummarizeShown(isShown, CALLBACK);
        }

        /**
         * The boxed posId is forwarded unchanged, so a null id reaches the server as null.
         */
        public void selectPosition(Long posId) {
            purchaseInstance().fireSelectPosition(posId, CALLBACK);
        }
    }

    public enum Tiles {
        I;

        /**
         * The Tile argument is serialized into the request by the RPC proxy, so its class must be
         * serializable for GWT RPC.
         */
        public void tileClickEvent(Tile selectedTile) {
            tilesInstance().fireTileClickEvent(selectedTile, CALLBACK);
        }

        public void tileClearEvent(Tile tile) {
            tilesInstance().fireTileClearEvent(tile, CALLBACK);
        }

        public void getTiles(Consumer<UpdateTilesTask> consumer) {
            tilesInstance().getTiles(consumerToCallback(consumer));
        }

        public void longPress() {
            tilesInstance().fireLongPress(CALLBACK);
        }
    }

    public enum Dialog {
        I;

        /**
         * applyAction is the client-side name for the service's fireDialogEvent, and it sends
         * entityId and eventId in that order.
         */
        public void applyAction(int entityId, int eventId) {
            dialogInstance().fireDialogEvent(entityId, eventId, CALLBACK);
        }

        public void keyEvent(int entityId, char key) {
            dialogInstance().fireKeyEvent(entityId, key, CALLBACK);
        }

        public void backspaceEvent(int entityId) {
            dialogInstance().fireBackspaceEvent(entityId, CALLBACK);
        }

        public void delimiterEvent(int entityId, String text) {
            dialogInstance().fireDelimiterEvent(entityId, text, CALLBACK);
        }

        public void selectPar(int entityId, String parName) {
            dialogInstance().fireSelectPar(entityId, parName, CALLBACK);
        }

    }

    public enum Keyboard {
        I;

        public void applyDelimiter(String text) {
            keyboardInstance().applyDelimiter(text, CALLBACK);
        }

        public void applyKey(char key) {
            keyboardInstance().applyKey(key, CALLBACK);
        }

        public void applyBackspace() {
            keyboardInstance().applyBackspace(CALLBACK);
        }

        public void applyAction() {
            keyboardInstance().applyAction(CALLBACK);
        }

        public void addAction() {
            keyboardInstance().addAction(CALLBACK);
        }

        public void applyHide() {
            keyboardInstance().applyHide(CALLBACK);
        }
    }

    public enum EventTransfer {
        I;

        /**
         * Unlike the other groups, these methods take a raw AsyncCallback. The caller therefore
         * handles both success and failure itself, instead of relying on CALLBACK or the
         * success-only wrapper.
         */
        public void registerClient(AsyncCallback<TransferSettingsEvent> callback) {
            eventTransferInstance().registerClient(callback);
        }

        /**
         * clientId is boxed and forwarded as given, null included; the list of events arrives only
         * in the caller's callback.
         */
        public void poll(Integer clientId, AsyncCallback<List<Event>> callback) {
            eventTransferInstance().poll(clientId, callback);
        }
    }

    public enum Login {
        I;

        /**
         * The pin is sent exactly as given; no check is made on the client in this method.
         */
        public void pinInput(String pin) {
            loginInstance().onPinInput(pin, CALLBACK);
        }

        public void getTask(Consumer<LoginTask> consumer) {
            loginInstance().getTask(consumerToCallback(consumer));
        }
    }

    public enum Status {
        I;

        public void getStatusTask(Consumer<StatusTask> consumer) {
            statusInstance().getStatusTask(consumerToCallback(consumer));
        }
    }

    public enum Header {
        I;

        public void getHeaderTask(Consumer<HeaderTask> consumer) {
            headerInstance().getHeaderTask(consumerToCallback(consumer));
        }

        public void widgetIsReady() {
            headerInstance().fireWidgetIsReady(CALLBACK);
        }

        public void groupSelected(int id) {
            headerInstance().fireGroupSelected(id, CALLBACK);
        }
    }

    public enum Menu {
        I;

        public void hide() {
            // The client-side name hide maps to the service's fireHidden notification.
            menuInstance().fireHidden(CALLBACK);
        }

    }

    public enum Search {
        I;

        public void getSearchTask(Consumer<SearchTask> consumer) {
            searchInstance().getSearchTask(consumerToCallback(consumer));
        }

        public void applyKey(char key) {
            searchInstance().applyKey(key, CALLBACK);
        }

        public void applyBackspace() {
            searchInstance().applyBackspace(CALLBACK);
        }

        public void fireSelectItem(String id) {
            searchInstance().fireSelectItem(id, CALLBACK);
        }
    }

    public enum Panic {
        I;

        public void getTask(Consumer<ShowSimpleDialogTask> consumer) {
            // Builds the same kind of success-only wrapper as consumerToCallback, written out
            // inline.
            panicInstance().getTask(new BaseAsyncCallback<ShowSimpleDialogTask>() {
                @Override
                public void onSuccess(ShowSimpleDialogTask result) {
                    consumer.accept(result);
                }
            });
        }

        /**
         * Logs first, then converts the throwable with SerializableThrowable.fromThrowable so that
         * any Throwable, whatever its class, can be sent over GWT RPC.
         */
        public void panic(Throwable thr) {
            log.log(Level.SEVERE, "Panic invoked with exception", thr);
            // A plain AsyncCallback is used here instead of CALLBACK or BaseAsyncCallback, so
            // failure handling is exactly what is shown: a failed report is only passed to
            // GWT.log, and success does nothing.
            panicInstance().firePanic(SerializableThrowable.fromThrowable(thr), new AsyncCallback<Void>() {
                @Override
                public void onFailure(Throwable caught) {
                    GWT.log("Can't panic cause ", SerializableThrowable.fromThrowable(caught));
                }

                @Override
                public void onSuccess(Void result) {
                    // nothing to do
                }
            });
        }

    }

    public enum Shift {
        I;

        public void doOpenShift() {
            // Each shift action is a single notification with no result, so the client learns
            // nothing of the outcome from these calls.
            shiftInstance().doOpenShift(CALLBACK);
        }

        public void doCloseShift() {
            shiftInstance().doCloseShift(CALLBACK);
        }

        public void doCashIn() {
            shiftInstance().doCashIn(CALLBACK);
        }

        public void doCashOut() {
            shiftInstance().doCashOut(CALLBACK);
        }

        public void doBannerAction() {
            shiftInstance().doBannerAction(CALLBACK);
        }

    }

    public enum Upgrade {
        I;
        public void getTask(Consumer<UpgradeDownloaderTask> consumer) {
            // The UpgradeDownloaderTask is handed to the consumer only when the request succeeds.
            upgradeInstance().getTask(consumerToCallback(consumer));
        }
    }

    public enum Wizard {
        I;

        public void widgetIsReady() {
            // Tells the first-start wizard service that its widget is ready; the reply is
            // discarded through CALLBACK.
            wizardInstance().fireWidgetIsReady(CALLBACK);
        }
    }

    /**
     * Adapts a Consumer to a BaseAsyncCallback by overriding only onSuccess, so failure handling
     * is whatever BaseAsyncCallback supplies. The consumer receives the server's result as-is,
     * including null. For example, Core.I.getVersion(v -> label.setText(v)) sets the label only
     * after the reply arrives, not when getVersion returns.
     */
    private static <T> BaseAsyncCallback<T> consumerToCallback(Consumer<T> consumer) {
        return new BaseAsyncCallback<T>() {
            @Override
            public void onSuccess(T result) {
                consumer.accept(result);
            }
        };
    }
}
