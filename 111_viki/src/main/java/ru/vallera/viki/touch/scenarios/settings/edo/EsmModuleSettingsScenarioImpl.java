/*
 * Builds and drives the settings page for the ESM mark-code checking module. The page has a toggle
 * that turns the module on or off, an entry that launches initialization, and an entry that opens
 * the CRPT controller settings. init only registers callbacks that fill fp and esmConnector, so
 * executeSynced and everything after it need both to be set. executeSynced creates the three items
 * and passes them to refreshPage, which reads the initialization state and rewrites their text,
 * enabled state, visibility and the alert status; onResume repeats this when the page comes back.
 * Flipping the toggle calls setUse, which switches the module off, starts a controller that is
 * already set up, or takes the user through shift and settings checks before initialization.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import org.apache.commons.lang.SystemUtils;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.edo.EsmInitializationScenario;
import ru.vallera.viki.core.scenarios.settings.edo.EsmModuleSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.EsmSettingsCRPTControllerScenario;
import ru.vallera.viki.core.scenarios.shifts.OpenShiftScenario;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.start.server.esm.ESMConnector;
import ru.cynelin.start.services.comproxy.ServiceState;

public class EsmModuleSettingsScenarioImpl implements EsmModuleSettingsScenario {
    @UI
    private StatusManager statusManager;
    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private DialogManager dialogManager;
    @Use
    private EsmInitializationScenario esmInitializationScenario;
    @Use
    private EsmSettingsCRPTControllerScenario esmSettingsCRPTControllerScenario;
    @Use
    private ShiftManagementMode shiftManagementMode;
    @Use
    private OpenShiftScenario openShiftScenario;

    /**
     * Assigned by the callback registered in init, not at construction.
     */
    private ESMConnector esmConnector;
    /**
     * The page and its three items are created together in executeSynced. refreshPage, setUse and
     * startInitializedEsmModule all change these same instances, so those methods depend on
     * executeSynced having run first.
     */
    private SettingsPageEntity page;
    private FiscalPrinter fp;
    private RunnableSettingsItem initEsmModule;
    private ToggleSettingsItem useEsm;
    private RunnableSettingsItem settingsCRPTController;

    @Override
    public void init() {
        // The lambdas store each bean whenever the bundle manager supplies it; nothing here waits
        // for that to happen.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(ESMConnector.class, obj -> esmConnector = obj);
    }

    @Override
    public void executeSynced() {
        // Each item is assigned to its field inside the constructor call, so later methods update
        // the same instances the page shows. The toggle starts from the connector's stored flag
        // and calls setUse when it changes.
        page = new SettingsPageEntity(
                useEsm = new ToggleSettingsItem(V.L("Settings.MarkedGoods.CheckMarkCodeESM"), this::setUse,
                        esmConnector.isUseEsmModule()),
                initEsmModule = new RunnableSettingsItem(V.L("Settings.MarkedGoods.CheckMarkCodeESM.Init.Title"), esmInitializationScenario::run),
                settingsCRPTController = new RunnableSettingsItem(V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Title"),
                        esmSettingsCRPTControllerScenario::run)
        );
        refreshPage();
    }

    private void refreshPage() {
        // Read once per refresh, because isInitialized shows a spinner and queries the service on
        // every call.
        boolean initialized = isInitialized();

        // Brings the toggle back in line with the connector's stored flag, which setUse and
        // startInitializedEsmModule may have changed.
        useEsm.setSilent(esmConnector.isUseEsmModule());
        // The init entry can only be pressed while the service reports not initialized, and it is
        // shown only while the toggle is on.
        initEsmModule
                .setDescription(initialized
                        ? V.L("Settings.MarkedGoods.CheckMarkCodeESM.Init.Description")
                        : V.L("Settings.MarkedGoods.CheckMarkCodeESM.Initialized"))
                .setEnabled(!initialized)
                .setVisible(useEsm.get());
        // The controller entry is shown only on Linux. Any alert style left from an earlier
        // refresh is cleared first, so the checks below start from a neutral look.
        settingsCRPTController.setVisible(SystemUtils.IS_OS_LINUX)
                .setDescription(initialized
                        ? V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Change")
                        : V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Description"))
                .removeAdditionalStyle("-alert");

        // Two checks decide the alert, and they only run when the service is initialized.
        // Incomplete controller settings take precedence over a failed settings change; for
        // example, when both hold, the Danger text is shown, not Failed. Only when both checks
        // pass is the status removed.
        if (initialized) {
            if (!esmConnector.getCrptLocalModule().checkEmptySettingsValue()) {
                statusManager.addTemporaryStatus(AlertStatusItem.ESM_SETTING_CHANGE_FAILED);
                settingsCRPTController
                        .setDescription(V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Danger"))
                        .setAdditionalStyle("-alert");
            } else if (!esmConnector.getCrptLocalModule().isLmSettingsChanged()) {
                statusManager.addTemporaryStatus(AlertStatusItem.ESM_SETTING_CHANGE_FAILED);
                settingsCRPTController
                        .setDescription(V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Failed"))
                        .setAdditionalStyle("-alert");
            } else {
                statusManager.removeStatus(AlertStatusItem.ESM_SETTING_CHANGE_FAILED);
            }
        }

        settingsManager.showSettingPage(page);
    }

    /**
     * The finally block hides the spinner even when the service query throws; the exception then
     * goes on to the caller.
     */
    private boolean isInitialized() {
        boolean initialized;
        try {
            dialogManager.showSpinner(V.L("Common.WaitPlease"));
            initialized = esmConnector.getEsmService().isInitialized();
        } finally {
            dialogManager.hideSpinner();
        }

        return initialized;
    }

    /**
     * The choice is stored first, so every branch below works with the new flag. The dialogs'
     * decline actions call setUse(false) to roll it back.
     */
    private void setUse(boolean use) {
        esmConnector.setUseEsmModule(use);

        // Turning off hides the init entry and skips every service check below.
        if (!use) {
            useEsm.setSilent(false);
            initEsmModule.setVisible(false);
            settingsCRPTController.setVisible(true);
            return;
        }

        // A controller that is RUNNING or STOPPED counts as already set up; any other state means
        // initialization is still required.
        ServiceState state = esmConnector.getEsmService().getStatusEsmController();
        if (state == ServiceState.RUNNING || state == ServiceState.STOPPED) {
            startInitializedEsmModule();
        } else {
            // On Windows only a notice is shown, and acknowledging it switches the module back
            // off.
            if (SystemUtils.IS_OS_WINDOWS) {
                dialogManager.showDialog(DialogsCommons.warnConfirmation(
                        DialogImage.MARKED_CODES,
                        V.L("Common.Buttons.GotIt"),
                        V.L("Settings.MarkedGoods.CheckMarkCodeESM.Title"),
                        V.L("Settings.MarkedGoods.CheckMarkCodeESM.Title.InitRequiredWin"),
                        () -> setUse(false),
                        null));
            } else {
                // Computed once, so both shift dialogs offer their second action only when shift
                // management is available now; otherwise null is passed for that action.
                final boolean shiftsAvailable = shiftManagementMode.isAvailableNow().isAvailable();

                // The checks go in order: a shift must be open, it must not be over, and the
                // controller settings must be complete before initialization is offered.
                if (!fp.isShiftOpen()) {
                    dialogManager.showDialog(DialogsSettings.esmInitializedWarning(
                            V.L("Dialogs.Unavailable"),
                            V.L("Shifts.CloseShiftAlert.NeedToOpenShift"),
                            () -> setUse(false),
                            shiftsAvailable ? this::openShiftAndRepeat : null));
                } else if (fp.isShiftOver()) {
                    // For a shift that is over, both actions turn the module off. The second
                    // action then switches to shift management instead of retrying.
                    dialogManager.showDialog(DialogsSettings.esmInitializedWarning(
                            V.L("Dialogs.Unavailable"),
                            V.L("Shifts.CloseShiftAlert.ShiftIsOver"),
                            () -> {
                                setUse(false);
                                completeScenario();
                            },
                            shiftsAvailable ? () -> {
                                setUse(false);
                                shiftManagementMode.activate();
                            } : null));
                } else if (!esmConnector.getCrptLocalModule().checkEmptySettingsValue()) {
                    // The fill action runs the controller scenario and then re-checks before
                    // calling setUse again.
                    dialogManager.showDialog(DialogsCommons.warnConfirmation(
                            DialogImage.MARKED_CODES,
                            V.L("Common.Buttons.Fill"),
                            V.L("Settings.MarkedGoods.CheckMarkCodeESM.Title"),
                            V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Required"),
                            this::fillEsmCRPTControllerDataAndRepeat,
                            () -> setUse(false)));
                } else {
                    // All preconditions hold, so the user may start initialization directly.
                    dialogManager.showDialog(DialogsCommons.warnConfirmation(
                            DialogImage.MARKED_CODES,
                            V.L("Common.Buttons.Execute"),
                            V.L("Settings.MarkedGoods.CheckMarkCodeESM.Title"),
                            V.L("Settings.MarkedGoods.CheckMarkCodeESM.Title.InitRequired"),
                            esmInitializationScenario::run,
                            () -> setUse(false)));
                }
            }
        }
    }

    /**
     * Настройка ЕСМ выполнена
     */
    private void startInitializedEsmModule() {
        // If startEsmModule throws, the finally block still hides the spinner and the exception
        // leaves the method.
        boolean started;
        dialogManager.showSpinner(V.L("Common.WaitPlease"));
        try {
            started = esmConnector.startEsmModule();
        } finally {
            dialogManager.hideSpinner();
        }

        if (started) {  // Если модуль удалось запустить - выполним проверку состояния модуля...
            // A module that started may still lack initialization, in which case the
            // initialization scenario runs at once.
            if (!isInitialized()) {
                esmInitializationScenario.run();
            } else {        // Если инициализация выполнена - готово к работе
                // The entry stays visible but disabled, because there is nothing left to
                // initialize.
                initEsmModule
                        .setDescription(V.L("Settings.MarkedGoods.CheckMarkCodeESM.Init.Description"))
                        .setEnabled(false)
                        .setVisible(true);
                settingsCRPTController.setVisible(true);
            }
        } else {    // Если модуль не удалось запустить
            // The stored flag and the toggle are reset directly here, rather than through
            // setUse(false).
            esmConnector.setUseEsmModule(false);
            useEsm.setSilent(false);
            dialogManager.showDialog(DialogsCommons.warnConfirmation(
                    DialogImage.MARKED_CODES,
                    V.L("Common.Buttons.GotIt"),
                    V.L("Settings.MarkedGoods.CheckMarkCodeESM.Title"),
                    "Не удалось запустить службу ТС ПИоТ. Проверьте состояние модуля и повторите попытку.",
                    () -> {},
                    null
            ));
        }
    }

    /**
     * Opens a shift, then runs setUse(true) again so its checks are evaluated with the new shift
     * state.
     */
    private void openShiftAndRepeat() {
        openShiftScenario.run();
        setUse(true);
    }

    /**
     * The settings are checked again after the controller scenario runs. Complete settings clear
     * the alert and retry enabling; otherwise the alert is raised and the module is turned off.
     */
    private void fillEsmCRPTControllerDataAndRepeat() {
        esmSettingsCRPTControllerScenario.run();
        if (esmConnector.getCrptLocalModule().checkEmptySettingsValue()) {
            statusManager.removeStatus(AlertStatusItem.ESM_SETTING_CHANGE_FAILED);
            setUse(true);
        } else {
            statusManager.addTemporaryStatus(AlertStatusItem.ESM_SETTING_CHANGE_FAILED);
            setUse(false);
        }
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.MarkedGoods.CheckMarkCodeESM.Description.Title");
    }

    @Override
    public void onResume() {
        // The header is updated before the page is redrawn with fresh initialization state.
        updateHead();
        refreshPage();
    }

    @Override
    public void onFinishEvent() {
        // Leaving the page with the module on but not initialized turns it off, so the page does
        // not leave the flag on for a module that is not ready.
        if (esmConnector.isUseEsmModule() && !isInitialized()) {
            setUse(false);
        }

        completeScenario();
    }

}
