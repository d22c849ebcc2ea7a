/*
 * Shows the Prisma settings page and, when the user leaves it, checks whether its model reports a
 * change. executeSynced creates a fresh model and hands that model's page to the settings place
 * manager. onFinishEvent and beforeIdle both read this model, so executeSynced must run before
 * either of them. If something changed, the user is offered a soft restart; otherwise a
 * need-restart status is posted and the scenario ends.
 */
package ru.vallera.viki.touch.scenarios.settings.prisma;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.settings.prisma.PrismaSettingsScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.header.status.InfoStatusItem;

public class PrismaSettingsScenarioImpl implements PrismaSettingsScenario, CommonSettingsScenario {

    private PrismaSettingsModel prismaSettingsModel;

    @Use
    private ShutdownScenario shutdown;

    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private StatusManager statusManager;

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.Prisma");
    }

    @Override
    public void executeSynced() {
        // A new model is created on every run, so isChanged below always refers to the instance
        // built for this run.
        prismaSettingsModel = new PrismaSettingsModel();

        settingsManager.showSettingPage(prismaSettingsModel.getSettingsPage());
    }

    @Override
    public void onFinishEvent() {

        if (!prismaSettingsModel.isChanged()) {
            completeScenario();
        } else {
            // The first callback restarts at once with SETTINGS_CHANGED as the reason; the second
            // postpones the restart by adding a need-restart status and then ending the scenario.
            dialogManager.showDialog((Entity) DialogsCommons.successRestartNeeded(
                    V.L("Settings.Prisma.ParametersChangedDialogTitle"),
                    () -> shutdown.softRestart(ExitReason.SETTINGS_CHANGED),
                    () -> {
                        statusManager.addStatus(InfoStatusItem.NEED_RESTART);
                        completeScenario();
                    }
            ));
        }
    }

    @Override
    public void beforeIdle() {
        // The default idle handling runs first; a pending change is then flagged so the need for a
        // restart stays visible after the scenario is left.
        CommonSettingsScenario.super.beforeIdle();

        if (prismaSettingsModel.isChanged()) {
            statusManager.addStatus(InfoStatusItem.NEED_RESTART);
        }
    }

}
