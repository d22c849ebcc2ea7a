/*
 * Drives the first-start wizard through a fixed sequence of pages, with each button pointing at
 * the method that shows the next one. The order is greeting, network settings, date and time, a
 * reminder about the kabinet host, and a final greeting whose button soft-restarts the
 * application. The first greeting can instead send the device to service mode. executeSynced
 * builds both settings pages once, and they are reused as the user goes back and forth, so entered
 * values stay on the page objects. Time change events are forwarded to the date and time model
 * once it exists.
 */
package ru.vallera.viki.touch.scenarios.loader.first;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.TimeEventListener;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.first.FirstStartWizardScenario;
import ru.vallera.viki.gwt.core.client.dto.first_start.GreetingStyle;
import ru.vallera.viki.gwt.entities.FirstStartKabinetPageEntity;
import ru.vallera.viki.gwt.entities.GreetingPageEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.wizard.FirstStartWizardPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.settings.date.DateTimeSettingsModel;
import ru.vallera.viki.touch.scenarios.settings.network.NetworkSettingsModel;

public class FirstStartWizardScenarioImpl implements FirstStartWizardScenario, TimeEventListener {

    @Use
    private ShutdownScenario shutdown;
    /**
     * Built by executeSynced; the navigation methods assume it has run.
     */
    private SettingsPageEntity networkPage;
    private SettingsPageEntity dateTimePage;
    @UI
    private FirstStartWizardPlaceManager wizardManager;
    private DateTimeSettingsModel dateTimeSettingsModel;
    private ServerSettings serverSettings;

    @Override
    public void init() {
        this.serverSettings = SettingsManager.getSettings(ServerSettings.class);
    }

    @Override
    public void executeSynced() {
        NetworkSettingsModel networkModel = new NetworkSettingsModel();
        // Kept in a field, unlike the network model, because timeChanged must reach it later.
        dateTimeSettingsModel = new DateTimeSettingsModel();

        GreetingPageEntity page = new GreetingPageEntity(GreetingStyle.BEFORE_FIRST_START)
                .setDeclineAction(new DialogServerAction(() -> shutdown.serviceModeNow(ExitReason.MAIN_MENU), V.L("Common.Buttons.ServiceMode")))
                .setConfirmAction(new DialogServerAction(this::onDateTimeNetworkWizardBackward, V.L("Wizard.StartButton")));

        networkPage = networkModel.getSettingsPage();
        networkPage.getInfo().setTitle(V.L("Wizard.SetNetwork"))
                .setAdditionalDescription(V.L("Wizard.Welcome"));
        networkPage.setButtons(
                new DialogServerAction(this::onNetworkWizardForward, V.L("Common.Buttons.Continue"))
        );

        dateTimePage = dateTimeSettingsModel.getSettingsPage();
        dateTimePage.getInfo().setTitle(V.L("Wizard.SetDateAndTime"))
                .setAdditionalDescription(V.L("Wizard.Welcome"));
        // Two buttons: back to the network page, and forward to the kabinet reminder.
        dateTimePage.setButtons(
                new DialogServerAction(this::onDateTimeNetworkWizardBackward, V.L("Common.Buttons.Back")),
                new DialogServerAction(this::onDateTimeNetworkWizardForward, V.L("Common.Buttons.Continue"))
        );
        wizardManager.showGreeting(page);
    }

    private void onNetworkWizardForward() {
        wizardManager.showFactoryTestPage(dateTimePage);
    }

    private void onDateTimeNetworkWizardForward() {
        StartSettings settings = SettingsManager.getSettings(StartSettings.class);
            // The setup-complete flag is set as soon as the user leaves the date step, before the
            // reminder or the final restart.
            settings.setFirstSetupComplete(true);
        FirstStartKabinetPageEntity page = new FirstStartKabinetPageEntity(V.L("Wizard.Kabinet.DontForget", StringUtils.substringAfter(serverSettings.getKabinetHost(), "//")),
                V.L("Wizard.Kabinet.Welcome.Description")
        ).setConnectAction(new DialogServerAction(this::complete, V.L("Common.Buttons.Continue")));
        wizardManager.showFirstStartKabinet(page);
    }

    private void complete() {
        GreetingPageEntity page = new GreetingPageEntity(GreetingStyle.AFTER_FIRST_START)
                .setConfirmAction(new DialogServerAction(() -> shutdown.softRestart(ExitReason.SETTINGS_CHANGED), V.L("Wizard.CompleteButton")));
        wizardManager.showGreeting(page);
    }

    private void onDateTimeNetworkWizardBackward() {
        wizardManager.showFactoryTestPage(networkPage);
    }

    @Override
    public void timeChanged() {
        // Null until executeSynced has run, so earlier time events are ignored.
        if (dateTimeSettingsModel != null) {
            dateTimeSettingsModel.timeChanged();
        }
    }
}
