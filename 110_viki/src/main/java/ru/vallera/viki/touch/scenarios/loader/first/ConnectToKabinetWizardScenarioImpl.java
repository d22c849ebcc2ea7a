/*
 * Walks the operator through linking this device to the kabinet web account during first start.
 * executeSynced shows a page whose connect button runs connect. connect opens the kabinet URL in a
 * browser, shows a pending greeting, polls the hub until it reports an owner, and then starts the
 * hub invocation daemon. Any exception during polling or daemon start replaces the page with a
 * warning whose repeat button reruns the whole connect path. init assigns the hub bridge from a
 * callback and reads the server settings once.
 */
package ru.vallera.viki.touch.scenarios.loader.first;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.NetworkDaemonManager;
import ru.vallera.viki.core.scenarios.loader.first.ConnectToKabinetWizardScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.first_start.GreetingStyle;
import ru.vallera.viki.gwt.entities.FirstStartKabinetPageEntity;
import ru.vallera.viki.gwt.entities.GreetingPageEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.launcher.browser.windows.BrowserWindowsBase;
import ru.vallera.viki.gwt.launcher.browser.windows.BrowserWindowsDevelop;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.wizard.FirstStartWizardPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.network.HubInvocationDaemon;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class ConnectToKabinetWizardScenarioImpl implements ConnectToKabinetWizardScenario {


    /**
     * Appended verbatim after the license UUID in the connect URL.
     */
    private static final String CYNELIN_START_SUFFIX = "-08";

    private static final Logger log = LoggerFactory.getLogger(ConnectToKabinetWizardScenarioImpl.class);

    /**
     * Pause between owner polls, so an unregistered device asks the hub once every ten seconds.
     */
    private static final Duration CONNECTION_DELAY = Duration.ofSeconds(10);
    @UI
    private FirstStartWizardPlaceManager wizardManager;

    private HubServerBridge hub;
    private ServerSettings settings;

    @Override
    public void init() {
        // The field is assigned from a callback once the bean is available, not necessarily before
        // init returns.
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, hubManager -> this.hub = hubManager);
        this.settings = SettingsManager.getSettings(ServerSettings.class);
    }

    @Override
    public void executeSynced() {
        FirstStartKabinetPageEntity page = new FirstStartKabinetPageEntity(
                V.L("Wizard.Kabinet.Welcome"),
                V.L("Wizard.Kabinet.Welcome.Description")
        ).setConnectAction(new DialogServerAction(this::connect, V.L("Common.Buttons.Connect")));
        wizardManager.showFirstStartKabinet(page);
    }

    private void connect() {
        // The browser is opened before the pending page is shown; that page's confirm button only
        // reopens the URL, so the user can retry the browser without restarting polling.
        openKabinetURL();
        wizardManager.showGreeting(new GreetingPageEntity(GreetingStyle.BEFORE_KABINET, V.L("Wizard.Kabinet.Uncompleted"), V.L("Wizard.Kabinet.Uncompleted.Description"))
                .setConfirmAction(new DialogServerAction(this::openKabinetURL, V.L("Common.Buttons.Connect"))));

        try {
            // Blocks here until the hub reports an owner or the thread is interrupted; the daemon
            // starts afterwards in either case.
            checkRegistration();
            NetworkDaemonManager.startJobDaemon(HubInvocationDaemon.class);
        } catch (Exception e) {
            log.error("Exception on connecting to kabinet", e);
            GreetingPageEntity pageEntity = new GreetingPageEntity(GreetingStyle.WARNING_KABINET,
                    V.L("Wizard.Kabinet.Warning"), V.L("Wizard.Kabinet.Warning.Description"),
                    V.L("Wizard.Kabinet.Warning.Information"), null)
                    .setConfirmAction(new DialogServerAction(this::connect, V.L("Common.Buttons.Repeat")));
            wizardManager.showGreeting(pageEntity);
        }
    }

    private void checkRegistration() {
        // Thread.interrupted clears the interrupt flag while checking it, so the caller does not
        // see the interrupt after the loop ends.
        while (!Thread.interrupted()) {
            // A null answer means no owner yet; any non-null string is shown to the user as the
            // owner on the success page.
            String owner = hub.askWhoAmI();
            if (owner != null) {
                wizardManager.showGreeting(new GreetingPageEntity(GreetingStyle.SUCCESS_KABINET,
                        V.L("Wizard.Kabinet.Success"), V.L("Wizard.Kabinet.Success.Description"),
                        V.L("Wizard.Kabinet.Success.Information"), owner)
                        .setConfirmAction(new DialogServerAction(this::completeScenario, V.L("Common.Buttons.Thanks"))));
                // The success page is shown once and polling stops; its Thanks button calls
                // completeScenario.
                break;
            }

            ThreadUtils.sleep(CONNECTION_DELAY);
        }
    }

    private void openKabinetURL() {
        // Built as kabinetHost + "/connect/" + license UUID + CYNELIN_START_SUFFIX.
        final String url = settings.getKabinetHost() + "/connect/" + SettingsManager.getSettings(LicenseSettings.class).getUUIDAsString() + CYNELIN_START_SUFFIX;
        try {
            // Outside Windows nothing is opened and nothing is logged. On Windows the default
            // browser path is preferred, with java.awt.Desktop as the fallback when that file is
            // missing.
            if (DeviceInfo.getInfo().isWindows()) {
                BrowserWindowsBase b = new BrowserWindowsDevelop();
                if (Files.exists(b.getDefaultBrowserPath())) {
                    b.openUrl(url);
                } else if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(url));
                }
            }
        } catch (Exception e) {
            // Browser and URI failures are only logged, so connect goes on polling even if no page
            // opened.
            log.warn("Can't get uri '{}'", url, e);
        }
    }

}
