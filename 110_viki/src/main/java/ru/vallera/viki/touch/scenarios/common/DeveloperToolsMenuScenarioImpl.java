/*
 * Shows developer tools as a select box with a soft restart, a service mode entry only on embedded
 * installs, and a rollback. Each action restarts through the shutdown scenario with the developer
 * exit reason. The menu is offered only when the debug flag is set.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.DeveloperToolsMenuScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.updater.UpdateStatus;
import ru.cynelin.utils.DebugUtils;

public class DeveloperToolsMenuScenarioImpl implements DeveloperToolsMenuScenario {
    @Use
    private ShutdownScenario shutdown;

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced() {
        List<BaseSettingsItem<?>> items = new ArrayList<>();

        items.add(new RunnableSettingsItem(VikiLang.getString("Menu.SoftRestart"), () -> shutdown.softRestartNow(ExitReason.DEVELOPER))
                .setSkin(UISkins.RESTART));
        if (StartProductInfo.getInstance().isEmbedded()) {
            items.add(new RunnableSettingsItem(VikiLang.getString("Settings.AboutDevice.ServiceMode"), () -> shutdown.serviceModeNow(ExitReason.DEVELOPER))
                    .setSkin(UISkins.BUILD));
        }

        // Rollback marks the start status before restarting.
        items.add(new RunnableSettingsItem(VikiLang.getString("Menu.Rollback"), this::rollback)
                .setSkin(UISkins.ROLLBACK));
        // Closing the select box completes the scenario with no result.
        dialogManager.showSelectBox(new SelectBoxEntity(items, new SelectBoxInfo(), this::completeScenarioVoidResult));
    }

    private void rollback() {
        // Sets the start status to TEST_START, then requests the same soft restart as the first
        // menu entry.
        StartSystemInfo.setStatus(UpdateStatus.TEST_START);
        shutdown.softRestartNow(ExitReason.DEVELOPER);
    }

    @Override
    public boolean isAvailableToDisplay() {
        return DebugUtils.hasDebugFlag();
    }

}
