/*
 * Edits the login, password, server host and port used by the CRPT local module, and on leaving
 * applies the change to the ESM service. executeSynced saves the four current values into fields
 * while building the items, whose setters write straight to the module; onFinishEvent compares
 * against that saved copy. Incomplete settings bring up a dialog whose Fix action does nothing,
 * leaving the page open, while its other action completes. Complete, changed settings on an
 * initialized service are pushed with changeLmSettings, recorded with lmSettingsChanged(true) and
 * followed by a module restart; on failure setChangeFailedAndComplete restores the saved values
 * and marks the change as failed.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.core.scenarios.settings.edo.EsmSettingsCRPTControllerScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.IpAddressSettingsItem;
import ru.vallera.viki.gwt.entities.settings.NetworkPortSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PasswordSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.start.server.esm.ESMConnector;
import ru.cynelin.localcrpt.CRPTLocalModule;

public class EsmSettingsCRPTControllerScenarioImpl implements EsmSettingsCRPTControllerScenario {
    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private StatusManager statusManager;
    @UI
    private DialogManager dialogManager;

    private CRPTLocalModule crptLocalModule;
    private ESMConnector esmConnector;

    /**
     * Saved in executeSynced. settingsNotChanged compares against these values and
     * setChangeFailedAndComplete writes them back. The port is kept as text.
     */
    private String currentLogin;
    private String currentPassword;
    private String currentHost;
    private String currentPort;

    @Override
    public void init() {
        // Both beans are set by callbacks. The settings below are read through esmConnector's CRPT
        // module, not through the crptLocalModule field.
        VikiBundleManager.getBeanWhenAvailable(ESMConnector.class, obj -> esmConnector = obj);
        VikiBundleManager.getBeanWhenAvailable(CRPTLocalModule.class, obj -> crptLocalModule = obj);
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Title");
    }

    @Override
    public void executeSynced() {
        // Each item reads its value from the module and is given the module's setter, so edits
        // reach the module before onFinishEvent runs.
        EditableSettingsItem esmCrptConnectorLogin = new EditableSettingsItem(
                V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Login"),
                currentLogin = esmConnector.getCrptLocalModule().getLogin(),
                esmConnector.getCrptLocalModule()::setLogin)
                .setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.ENG));
        EditableSettingsItem esmCrptConnectorPassword = new PasswordSettingsItem(
                V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Password"),
                currentPassword = esmConnector.getCrptLocalModule().getPassword(),
                esmConnector.getCrptLocalModule()::setPassword)
                .setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.ENG));
        IpAddressSettingsItem item = new IpAddressSettingsItem(
                V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Ip"),
                currentHost = esmConnector.getCrptLocalModule().getServerHost(),
                esmConnector.getCrptLocalModule()::setServerHost);
        // The port is turned into text so settingsNotChanged can compare it as a string; for
        // example, port 5995 is saved as "5995".
        NetworkPortSettingsItem esmEsmCRPTControllerPort = new NetworkPortSettingsItem(
                V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Port"),
                currentPort = String.valueOf(esmConnector.getCrptLocalModule().getEsmCRPTControllerPort()),
                esmConnector.getCrptLocalModule()::setEsmCRPTControllerPort);

        this.settingsManager.showSettingPage(
                new SettingsPageEntity(
                        esmCrptConnectorLogin,
                        esmCrptConnectorPassword,
                        item,
                        esmEsmCRPTControllerPort
                )
        );
    }

    @Override
    public void onFinishEvent() {
        // A false result counts as incomplete settings: the alert is raised, and the dialog text
        // depends on whether the service is already initialized.
        if (!esmConnector.getCrptLocalModule().checkEmptySettingsValue()) {
            statusManager.addTemporaryStatus(AlertStatusItem.ESM_SETTING_CHANGE_FAILED);
            dialogManager.showDialog(DialogsCommons.warnConfirmation(
                    DialogImage.MARKED_CODES,
                    V.L("Common.Buttons.Fix"),
                    getHeaderTitle(),
                    esmConnector.getEsmService().isInitialized()
                            ? V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Danger")
                            : V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.Settings"),
                    () -> {},
                    this::completeScenario
            ));
        } else {
            statusManager.removeStatus(AlertStatusItem.ESM_SETTING_CHANGE_FAILED);
            // Settings are pushed only when the service is initialized; otherwise the scenario
            // simply completes.
            if (esmConnector.getEsmService().isInitialized()) {
                try {
                    dialogManager.showSpinner("Изменение настроек контроллера ЛМ ЧЗ");
                    // Unchanged values skip the database check, the push and the restart.
                    if (!settingsNotChanged()) {
                        // If the local module database is unavailable, the dialog's first action
                        // restores the saved values and completes; its second action does nothing.
                        if (!esmConnector.getCrptLocalModule().isLocalCRPTModuleDatabaseAvailable()) {
                            dialogManager.showDialog(DialogsCommons.alertNotAvailableCRPTLocalModule(
                                    DialogStyle.ALERT,
                                    getHeaderTitle(),
                                    V.L("Settings.MarkedGoods.CheckMarkCodeESM.CRPTController.CRPTTresh"),
                                    this::setChangeFailedAndComplete,
                                    () -> {}
                            ));
                            return;
                        }
                        // The steps run in order: the service is told about the new settings, the
                        // change is recorded as successful, then the module is restarted.
                        esmConnector.getEsmService().changeLmSettings(0);
                        esmConnector.getCrptLocalModule().lmSettingsChanged(true);
                        esmConnector.restartEsmModule();
                    }
                    dialogManager.hideSpinner();
                } catch (Exception e) {
                    // Any exception from the steps above marks the change as failed and shows its
                    // message; dismissing the dialog restores the saved values and completes.
                    esmConnector.getCrptLocalModule().lmSettingsChanged(false);
                    dialogManager.showDialog(DialogsCommons.alertSimple(
                            DialogStyle.ALERT,
                            getHeaderTitle(),
                            e.getMessage(),
                            this::setChangeFailedAndComplete
                    ));
                    return;
                }
            }
            completeScenario();
        }
    }

    /**
     * Writes back the values captured in executeSynced, so an aborted change leaves the earlier
     * configuration in the module.
     */
    private void setChangeFailedAndComplete() {
        esmConnector.getCrptLocalModule().lmSettingsChanged(false);
        esmConnector.getCrptLocalModule().setLogin(currentLogin);
        esmConnector.getCrptLocalModule().setPassword(currentPassword);
        esmConnector.getCrptLocalModule().setServerHost(currentHost);
        esmConnector.getCrptLocalModule().setEsmCRPTControllerPort(currentPort);
        completeScenario();
    }

    private boolean settingsNotChanged() {
        // StringUtils.equals counts two nulls as equal, so a value missing both before and after
        // is treated as unchanged. All four values must match.
        return StringUtils.equals(esmConnector.getCrptLocalModule().getLogin(), currentLogin)
                &&
               StringUtils.equals(esmConnector.getCrptLocalModule().getPassword(), currentPassword)
                &&
               StringUtils.equals(esmConnector.getCrptLocalModule().getServerHost(), currentHost)
                &&
               StringUtils.equals(String.valueOf(esmConnector.getCrptLocalModule().getEsmCRPTControllerPort()), currentPort);
    }
}
