/*
 * Drives the UTM settings page. The page lets the user choose a local or remote UTM, edit the host
 * and port, install or reinstall a local UTM, start or stop the local daemon and enter token PIN
 * codes. init obtains the update server bridge and the local UTM daemon through callbacks.
 * executeSynced builds the page once and caches it, and refreshPage copies install state, token
 * type and PINs from EgaisSettings into the items on each show, resume and toggle. Item visibility
 * follows boolean properties bound to the use-local toggle, so items appear and hide without
 * rebuilding the page. Installing runs install, then requestUtmUpdate, requestDistributive and
 * chooseInstall, which lets the user pick a local or remote installer.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.utm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmInstallLocalScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmInstallRemoteScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmNetworkSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.IpAddressSettingsItem;
import ru.vallera.viki.gwt.entities.settings.NetworkPortSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PincodeSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.LocalUTMDaemon;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.update.UpdateServerBridge;
import ru.cynelin.start.server.update.UpdateUtils;
import ru.cynelin.start.server.update.domain.utm.UtmUpdateResponseData;
import ru.cynelin.start.services.script.utm.UtmToken;
import ru.cynelin.utils.concurrent.ThreadUtils;

/**
 * Scenario of main UTM settings
 */
public class UtmSettingsScenarioImpl implements UtmSettingsScenario {

	private static final Logger log = LoggerFactory.getLogger(UtmSettingsScenarioImpl.class);
	/**
	 * Shared settings store: each item writes into it through the setter method references passed
	 * in getPage, and refreshPage reads from it.
	 */
	private final EgaisSettings settings = SettingsManager.getSettings(EgaisSettings.class);

	private UpdateServerBridge updateServer;
	private LocalUTMDaemon localUTMDaemon;
	private EditableSettingsItem utmHost;
	private EditableSettingsItem utmPort;
	private RunnableSettingsItem installUTM;
	private RunnableSettingsItem startStopUtm;
	private SettingsPageEntity page;
	/**
	 * These visibility flags are changed only in refreshPage; the token PIN groups are bound to
	 * them.
	 */
	private final VikiBooleanProperty jacartaVisible = VikiBooleanProperty.of(false);
	private final VikiBooleanProperty jacarta2Visible = VikiBooleanProperty.of(false);
	private final VikiBooleanProperty rutokenVisible = VikiBooleanProperty.of(false);
	private final VikiBooleanProperty startStopVisible = VikiBooleanProperty.of(false);
	/**
	 * Mirrors settings.isLocalUTMInstalled(); startStopVisible combines it with the toggle.
	 */
	private final VikiBooleanProperty localInstalled = VikiBooleanProperty.of(false);

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsPlaceManager;

	@Use
	private UtmInstallLocalScenario installLocal;
	@Use
	private UtmInstallRemoteScenario installRemote;
	@Use
	private UtmNetworkSettingsScenario networkSettings;

	private PincodeSettingsItem pinGostJacarta;
	private PincodeSettingsItem pinPKIJacarta;
	private PincodeSettingsItem pinGostJacarta2;
	private PincodeSettingsItem pinPKIJacarta2;
	private PincodeSettingsItem pinGostRutoken;
	private PincodeSettingsItem pinPKIRutoken;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Egais.UTM.Settings");
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.BACKWARD;
	}

	@Override
	public void init() {
		// Both fields stay null until their callbacks fire; getPage dereferences localUTMDaemon
		// and requestDistributive dereferences updateServer.
		VikiBundleManager.getBeanWhenAvailable(UpdateServerBridge.class, server -> updateServer = server);
		DaemonManager.getWhenAvailable(LocalUTMDaemon.class, it -> localUTMDaemon = it);
	}

	@Override
	public void executeSynced() {
		// The page is built once and reused, so later calls only refresh the values and visibility
		// of existing items.
		if (page == null) {
			page = getPage();
		}
		refreshPage();
		settingsPlaceManager.showSettingPage(page);
	}

	private SettingsPageEntity getPage() {
		// Variables
		localInstalled.set(settings.isLocalUTMInstalled());

		// Starting utm items
		ToggleSettingsItem useLocalUTM = new ToggleSettingsItem(V.L("Settings.Egais.UseLocalUTM"),
				this::onUseLocalUTM, settings.isUseLocalUTMOrLocalhost());

		utmHost = new IpAddressSettingsItem(V.L("Settings.Egais.RemoteUTMHost"), settings.getRemoteUTMHost(), settings::setRemoteUTMHost);
		// The host is editable only in remote mode and hides as soon as the toggle turns on.
		utmHost.visibleProperty().bind(useLocalUTM.onChangeProperty().not());

		utmPort = new NetworkPortSettingsItem(V.L("Settings.Egais.RemoteUTMPort"), String.valueOf(settings.getRemoteUTMPort()), settings::setRemoteUTMPort);

		// The title uses the localInstalled value just set above; refreshPage and onResume reset
		// it later when the install state changes.
		installUTM = new RunnableSettingsItem(localInstalled.get()
				? V.L("Settings.UTM.Reinstall") : V.L("Settings.UTM.Install"), this::install);
		installUTM.visibleProperty().bind(useLocalUTM.onChangeProperty());

		// Daemon items
		startStopUtm = new RunnableSettingsItem("", this::onStartStopUTM);
		// The title follows the daemon's start/stop property; isUtmStarting reads this text back
		// to decide whether a tap stops or starts.
		startStopUtm.titleProperty().bind(localUTMDaemon.getStartStopTitleProperty());

		// Start/stop shows only when local mode is on and a local UTM is installed; if either is
		// false, the item hides.
		startStopVisible.bind(useLocalUTM.onChangeProperty().and(localInstalled));
		startStopUtm.visibleProperty().bind(startStopVisible);

		// Kriptopro items
		pinGostJacarta = new PincodeSettingsItem(V.L("Settings.Egais.pinGOST"), settings.getGostUserPINJacarta(), settings::setGostUserPINJacarta).setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.NUMPAD));
		pinPKIJacarta = new PincodeSettingsItem(V.L("Settings.Egais.pinPKI"), settings.getPKIUserPINJacarta(), settings::setPKIUserPINJacarta).setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.NUMPAD));
		SettingsGroupItem jacarta = new SettingsGroupItem(V.L("Settings.Egais.Jacarta"), pinGostJacarta, pinPKIJacarta);
		jacarta.visibleProperty().bind(jacartaVisible);

		pinGostJacarta2 = new PincodeSettingsItem(V.L("Settings.Egais.pinGOST"), settings.getGostUserPINJacarta2(), settings::setGostUserPINJacarta2).setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.NUMPAD));
		pinPKIJacarta2 = new PincodeSettingsItem(V.L("Settings.Egais.pinPKI"), settings.getPKIUserPINJacarta2(), settings::setPKIUserPINJacarta2).setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.NUMPAD));
		SettingsGroupItem jacarta2 = new SettingsGroupItem(V.L("Settings.Egais.Jacarta2SE"), pinGostJacarta2, pinPKIJacarta2);
		jacarta2.visibleProperty().bind(jacarta2Visible);

		pinGostRutoken = new PincodeSettingsItem(V.L("Settings.Egais.pinGOST"), settings.getGostUserPINRutoken(), settings::setGostUserPINRutoken).setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.NUMPAD));
		pinPKIRutoken = new PincodeSettingsItem(V.L("Settings.Egais.pinPKI"), settings.getPKIUserPINRutoken(), settings::setPKIUserPINRutoken).setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.NUMPAD));
		SettingsGroupItem rutoken = new SettingsGroupItem(V.L("Settings.Egais.Rutoken"), pinGostRutoken, pinPKIRutoken);
		rutoken.visibleProperty().bind(rutokenVisible);

		// Settings
		RunnableSettingsItem network = new RunnableSettingsItem(V.L("Settings.Egais.Timeouts.Title"), networkSettings::run);

		// Exclusions windows if needed
		if (DeviceInfo.getInfo().isWindows()) {
			// On Windows the page holds only the toggle, host, port, network and this instruction
			// item. The PIN items above are still built, so refreshPage can update them without
			// null checks.
			RunnableSettingsItem localUTMWindowsHowTo = new RunnableSettingsItem(V.L("Settings.UTM.WinInstruction.Title"),
					() -> dialogManager.showMessage(V.L("Settings.UTM.WinInstruction.Title"),
							V.L("Settings.UTM.WinInstruction")));
			localUTMWindowsHowTo.visibleProperty().bind(useLocalUTM.onChangeProperty());

			// The port stays visible in both modes; only its title follows the mode, and
			// onUseLocalUTM switches it later.
			utmPort.setTitle(settings.isUseLocalUTMOrLocalhost()
					? V.L("Settings.Egais.LocalUTMPort")
					: V.L("Settings.Egais.RemoteUTMPort"));
			utmPort.visibleProperty().set(true);
			return new SettingsPageEntity(useLocalUTM, utmHost, utmPort, network, localUTMWindowsHowTo);
		} else {
			// On other platforms the port hides together with the host when local mode is on.
			utmPort.visibleProperty().bind(useLocalUTM.onChangeProperty().not());
			return new SettingsPageEntity(new SettingsGroupItem((String) null, useLocalUTM, utmHost, utmPort, startStopUtm,
					installUTM, jacarta, jacarta2, rutoken, network));
		}
	}

	private void refreshPage() {
		boolean localUTMInstalled = settings.isLocalUTMInstalled();
		localInstalled.set(localUTMInstalled);
		installUTM.setTitle(localUTMInstalled
				? V.L("Settings.UTM.Reinstall")
				: V.L("Settings.UTM.Install"));
		// Token groups appear only in local mode with the UTM installed. With not_inserted, all
		// three groups show; otherwise a group shows when its own check on the token holds.
		if (settings.isUseLocalUTMOrLocalhost() && localUTMInstalled) {
			final UtmToken utmToken = settings.getUtmToken();
			rutokenVisible.set(utmToken.isRutoken() || utmToken == UtmToken.not_inserted);
			jacartaVisible.set(utmToken.isJacarta() || utmToken == UtmToken.not_inserted);
			jacarta2Visible.set(utmToken.isJacarta2() || utmToken == UtmToken.not_inserted);
			// PIN items are reloaded from settings so that values changed since the page was built
			// appear.
			pinGostJacarta.set(settings.getGostUserPINJacarta());
			pinPKIJacarta.set(settings.getPKIUserPINJacarta());
			pinGostJacarta2.set(settings.getGostUserPINJacarta2());
			pinPKIJacarta2.set(settings.getPKIUserPINJacarta2());
			pinGostRutoken.set(settings.getGostUserPINRutoken());
			pinPKIRutoken.set(settings.getPKIUserPINRutoken());
		} else {
			rutokenVisible.set(false);
			jacartaVisible.set(false);
			jacarta2Visible.set(false);
		}
	}

	private void install() {
		// If the UTM is already installed, the user must confirm before requestUtmUpdate runs;
		// cancelling only closes the dialog.
		if (settings.isLocalUTMInstalled()) {
			// UTM already installed, ask if we want to reinstall
			dialogManager.showDialog(DialogsEgais.confirmReInstallUTMAgain(this::requestUtmUpdate, dialogManager::closeDialog));
		} else {
			requestUtmUpdate();
		}
	}

	private boolean isUtmStarting() {
		// The title is bound to the daemon property, so showing the Stop label means the daemon
		// reports the UTM as running.
		return startStopUtm.getTitleText().equals(V.L("Settings.Egais.UTM.Stop"));
	}

	private void onStartStopUTM() {
		if (isUtmStarting()) {
			dialogManager.showSpinner(V.L("Settings.UTM.Spinner.Stop"));
			localUTMDaemon.forceStop();

		} else {
			dialogManager.showSpinner(V.L("Settings.UTM.Spinner.Start"));
			localUTMDaemon.forceStart();
		}

		// refreshPage runs before the one-second wait so that the page reflects the new state
		// while the spinner is still up.
		refreshPage();

		// ожидание появления статусной строки утм
		ThreadUtils.sleep(1000L);

		dialogManager.hideSpinner();
	}

	private void requestUtmUpdate() {
		try {
			dialogManager.showSpinner(V.L("Settings.UTM.RequestUpdate"));
			// Any exception from the request or from chooseInstall is logged and ends in a
			// connection alert that still offers the local installer.
			chooseInstall(requestDistributive());

		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			dialogManager.showDialog(DialogsEgais.alertConnectionError(dialogManager::closeDialog,
					installLocal::run));
		}
	}

	private UtmUpdateResponseData requestDistributive() {
		try {
			// Version 4.2.0-2403 is tried first. A BaseServerException falls back to 3.0.8, and a
			// failure there propagates to requestUtmUpdate's catch.
			return updateServer.getUTMUpdate("4.2.0-2403");
		} catch (BaseServerException e) {
			// try to request 3.0.8
			return updateServer.getUTMUpdate("3.0.8");
		}
	}

	private void chooseInstall(UtmUpdateResponseData utmUpdate) {
		// A null response skips the choice dialog and runs the local installer straight away.
		if (null == utmUpdate) {
			// If we can't load UTM installation file - choose local installer
			installLocal.run();
		} else {
			// If we've managed to receive UTM installation file - ask which way do we want to install new version
			dialogManager.showDialog(DialogsEgais.installationConfirmation(
					V.L("Settings.UTM.ChooseInstall", utmUpdate.getVersion().toComparableString(), UpdateUtils.getReadableSize(utmUpdate.getSize())),
					installLocal::run, () -> installRemote.runWith(utmUpdate), dialogManager::closeDialog));
		}
	}

	private void onUseLocalUTM(boolean value) {
		// The choice is saved before refreshPage, so token visibility is recomputed with the new
		// mode.
		settings.setUseLocalUTM(value);
		refreshPage();
		// Порт для виндовсовского утм отличается
		if (DeviceInfo.getInfo().isWindows()) {
			if (value) {
				utmPort.setTitle(V.L("Settings.Egais.LocalUTMPort"));
				// Local mode on Windows sets the host to loopback. Switching back to remote leaves
				// that host value in place, so the user must enter the remote host again.
				utmHost.set("127.0.0.1");
			} else {
				utmPort.setTitle(V.L("Settings.Egais.RemoteUTMPort"));
			}
		}
	}

	@Override
	public void onResume() {
		updateHead();
		refreshPage();
		installUTM.setTitle(settings.isLocalUTMInstalled()
				? V.L("Settings.UTM.Reinstall")
				: V.L("Settings.UTM.Install"));
		// Reshows the cached page, so executeSynced must have built it before a resume.
		settingsPlaceManager.showSettingPage(page);
	}

	@Override
	public void onFinishEvent() {
		// Local mode without an installed UTM blocks finishing. The dialog either turns local mode
		// off and completes, or starts the install flow.
		if (settings.isUseLocalUTM() && !settings.isLocalUTMInstalled()) {
			dialogManager.showDialog(DialogsEgais.alertUTMNotInstalled(() -> {
				settings.setUseLocalUTM(false);
				completeScenario();
			}, this::install
			));
		} else {
			// Stopping local linux utm if use local is false an utm started
			if (!DeviceInfo.getInfo().isWindows()
					&& !settings.isUseLocalUTM()
					&& settings.isUTMStarted()) {
				localUTMDaemon.forceStop();
			}
			completeScenario();
		}
	}
}
