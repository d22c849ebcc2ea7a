/*
 * Runs an interactive cash drawer check on a settings page and reports the outcome through
 * finishScenario: true when the drawer was seen both open and closed, null on skip or error.
 * Subclasses supply device access (loadCashDrawerModule, isOpenDrawer, openDrawer) and the
 * scenario hooks (saveLog, shutDown, finishScenario). testCashDrawer builds the two settings
 * items, and the flow methods then retitle and show or hide them as the user moves between steps.
 * The dialog and settings managers are captured when the UI reports ready, so the test relies on
 * that callback having already fired. waitForClose is shared between the close-polling loop and
 * completeAll, which lets a skip end a pending wait.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFactoryTest;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.scenarios.loader.first.factory.CommonFactory;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public abstract class CashDrawerTestCommon implements CommonFactory {

    private static final Logger log = LoggerFactory.getLogger(CashDrawerTestCommon.class);
    /**
     * True only while waitForCloseDrawer is polling; completeAll clears it so that loop stops.
     */
    private AtomicBoolean waitForClose = new AtomicBoolean(false);
    private String title = "Денежный ящик";
    private RunnableSettingsItem openCashDrawer;
    private BaseSettingsItem cashDrawerState;
    private DialogManager dialogManager;
    private SettingsPlaceManager settingsManager;

    public CashDrawerTestCommon() {
        // The managers are set asynchronously; until this callback runs both fields are null.
        UIManager.onUIReady(ui -> {
            dialogManager = ui.getDialogManager();
            settingsManager = ui.getSettingsPlaceManager();
        });
    }

    void testCashDrawer() {
        cashDrawerState = new BaseSettingsItem("Ящик открыт", "Закройте ящик");
        // Starts with no action; showOpenDrawer installs the real one when the open prompt is
        // shown.
        openCashDrawer = new RunnableSettingsItem("Открыть ящик", (Runnable) null);
        // Both items stay hidden until the chosen flow decides which prompt to display.
        cashDrawerState.visibleProperty().set(false);
        openCashDrawer.visibleProperty().set(false);
        updateHead();

        try {
            loadCashDrawerModule();
            // The initial drawer state picks the order: already open means close then open, closed
            // means open then close.
            if (isOpenDrawer()) {
                showCloseAndOpenDrawerTest();
            }
            else {
                showOpenAndCloseDrawerTest();
            }
        }
        catch (Exception e) {
            log.error("Error on cash drawer test", e);
            // The alert's three actions are: finish with a null result, save the log, shut down.
            UIManager.getUISync().getDialogManager().showDialog(
                (Entity)
                    DialogsFactoryTest.alertDevice(
                        VikiLang.getString("Factory.CashDrawerDevice"),
                        e.getMessage(),
                        () -> completeAll(null),
                        this::saveLog,
                        this::shutDown));
        }
    }

    abstract void saveLog();

    abstract void shutDown();

    abstract void finishScenario(Boolean result);

    private void showOpenAndCloseDrawerTest() {
        // This only arms the open button; the rest of the chain runs when the user presses it:
        // openDrawer confirms the drawer is open, then the close prompt is shown and polled until
        // the drawer closes.
        showOpenDrawer(
            () -> {
                // 1. Пользователь закрывает ящик
                showCloseDrawer();
                waitForCloseDrawer(() -> completeAll(true));
            });

        // 2. Информируем пользователя о необходимости открыть ящик
        settingsManager.showSettingPage(new SettingsPageEntity(cashDrawerState, openCashDrawer));
    }

    /**
     * The flag is cleared before the dialog closes so any close-polling loop exits; a null result
     * means skipped or failed.
     */
    private void completeAll(Boolean result) {
        waitForClose.set(false);
        UIManager.getUISync().getDialogManager().closeDialog();
        finishScenario(result);
    }

    private void showCloseAndOpenDrawerTest() {
        // 1. Информируем пользователя о необходимости закрыть ящик
        showCloseDrawer();
        settingsManager.showSettingPage(new SettingsPageEntity(cashDrawerState, openCashDrawer));
        // Blocks the calling thread, polling every 100 ms until the drawer reads closed, and only
        // then arms the open button.
        waitForCloseDrawer(() -> showOpenDrawer(() -> completeAll(true)));
    }

    /**
     * Fires the drawer, then shows a spinner while waiting up to 500 ms for the open state. If the
     * open state is confirmed, nextStep runs before the spinner is hidden. Otherwise the spinner
     * is hidden and the button stays armed, so the user can press it again.
     */
    private void openDrawer(Runnable nextStep) {
        try {
            openDrawer();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        dialogManager.showSpinner(VikiLang.getString("Factory.OpeningDrawerSpinner"));
        if (waitForOpenDrawer()) {
            // In the open-then-close flow, nextStep first calls showCloseDrawer, which hides the
            // spinner, and then blocks in waitForCloseDrawer.
            nextStep.run();
        }
        dialogManager.hideSpinner();
    }

    @Override
    public String getHeaderTitle() {
        return title;
    }

    private void showOpenDrawer(Runnable nextStep) {
        cashDrawerState.setTitle("Ящик закрыт");
        cashDrawerState.setDescription("Откройте ящик");
        cashDrawerState.visibleProperty().set(true);
        openCashDrawer.visibleProperty().set(true);
        openCashDrawer.setOnAction(() -> openDrawer(nextStep));
    }

    private void showCloseDrawer() {
        openCashDrawer.visibleProperty().set(false);
        cashDrawerState.setTitle("Ящик открыт");
        cashDrawerState.setDescription("Закройте ящик");
        cashDrawerState.visibleProperty().set(true);
        // Hides a spinner that may still be showing from openDrawer, before the close wait begins.
        dialogManager.hideSpinner();
    }

    abstract void loadCashDrawerModule() throws Exception;

    abstract boolean isOpenDrawer() throws Exception;

    abstract void openDrawer() throws Exception;

    /**
     * A 500 ms timer polled every 100 ms gives about five checks; device errors are rethrown
     * unchecked.
     */
    private boolean waitForOpenDrawer() {
        // 3. Пользователь открывает ящик
        Timer timer = Timer.of(Duration.ofMillis(500));
        while (timer.isNotExpired()) {

            try {
                if (isOpenDrawer()) {
                    return true;
                }
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }

            ThreadUtils.sleep(100);
        }
        return false;
    }

    private void waitForCloseDrawer(Runnable nextStep) {
        waitForClose.set(true);
        try {
            // The loop ends when the drawer reads closed or when completeAll clears the flag.
            while (waitForClose.get() && isOpenDrawer()) {
                ThreadUtils.sleep(100);
            }

            // Re-checks the state so nextStep runs only after a real close, not after a skip.
            if (!isOpenDrawer()) {
                nextStep.run();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            // Resets the flag even when a device check throws.
            waitForClose.set(false);
        }
    }

    @Override
    public void onSkipTest() {
        completeAll(null);
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.SKIP;
    }
}
