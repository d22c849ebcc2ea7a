/*
 * Builds and drives the settings page for the local CRPT module: a toggle that turns it on or off,
 * login, password, host and port fields, and a read-only block with the module's version and
 * status. Turning the toggle on, or pressing the header refresh, asks the module to validate
 * itself with the short token from CRPTSettings. The returned status decides whether the
 * CRPTLocalDaemon is started, stopped or given that status, and which dialog appears. The daemon
 * and module beans arrive through init callbacks and must be present before the toggle, refresh or
 * finish paths call them.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import static java.net.InetAddress.getByName;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static ru.vallera.viki.gwt.core.client.dto.UISkins.CLOUD_UPLOAD;
import static ru.vallera.viki.gwt.core.client.dto.UISkins.SETTINGS_SEARCH;
import static ru.vallera.viki.gwt.core.client.dto.UISkins.STATE_DATABASE;
import static ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout.ENG;
import static ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout.NUMPAD;
import static ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask.stringTask;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsCommons.getErrorGotItBad;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsSettings.warnLocalCRPTModule;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsSettings.warnLocalCRPTModuleInitialization;
import static ru.cynelin.start.server.localcrpt.CRPTLocalStatuses.failure;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.core.scenarios.settings.edo.LocalCRPTDatabaseSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.rutoken.RutokenSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.viki_box.SearchVikiBoxScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.IpAddressSettingsItem;
import ru.vallera.viki.gwt.entities.settings.NetworkPortSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PasswordSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.CRPTLocalDaemon;
import ru.cynelin.localcrpt.CRPTLocalModuleInfo;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.localcrpt.CRPTLocalModule;
import ru.cynelin.start.server.localcrpt.CRPTLocalStatuses;
import ru.cynelin.utils.validators.IpValidator;

/** Сценарий настройки связи с локальным модулем ЦРПТ */
public class LocalCRPTDatabaseSettingsScenarioImpl implements LocalCRPTDatabaseSettingsScenario, RefreshListener {
	private final Logger log = LoggerFactory.getLogger(getClass());
	@UI private SettingsPlaceManager settingsManager;
	@UI private DialogManager dialogManager;
	@Use private SearchVikiBoxScenario searchVikiBox;
	@Use private RutokenSettingsScenario rutokenSettingsScenario;
	/**
	 * Both settings objects are fetched once, when the scenario is constructed, and the page's
	 * setters write straight into them.
	 */
	private final CRPTLocalModuleSettings crptLocalModuleSettings = SettingsManager.getSettings(CRPTLocalModuleSettings.class);
	private final CRPTSettings crptSettings = SettingsManager.getSettings(CRPTSettings.class);
	private CRPTLocalModule crptLocalModule;
	private SettingsPageEntity page;
	private CRPTLocalDaemon crptLocalDaemon;
	/**
	 * These item fields outlive executeSynced because the search button, the host error dialog and
	 * disableLocalCRPTModule update them after the page is built.
	 */
	private EditableSettingsItem crptHost;
	private NetworkPortSettingsItem crptPort;
	private ToggleSettingsItem useLocal;

	@Override
	public void init() {
		// Both fields are filled asynchronously by these callbacks and stay null until the beans
		// become available.
		DaemonManager.getWhenAvailable(CRPTLocalDaemon.class, it -> crptLocalDaemon = it);
		VikiBundleManager.getBeanWhenAvailable(CRPTLocalModule.class, obj -> crptLocalModule = obj);
	}

	@Override
	public List<HeaderTools> getHeaderTools() {
		// Refresh is offered only while the module is enabled, so updateHead is called after every
		// change of that flag.
		return crptLocalModuleSettings.useLocalCRPTModule() ? singletonList(HeaderTools.REFRESH) : emptyList();
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.CRPTLocalModule");
	}

	/**
	 * Enabling does not start the daemon directly; checkLocalCRPTModuleState chooses the action
	 * from the module's status. Disabling stops the daemon at once.
	 */
	private void setUseLocalCRPTModule(boolean use) {
		crptLocalModuleSettings.setUseLocalCRPTModule(use);
		if (use) checkLocalCRPTModuleState();
		else crptLocalDaemon.forceStop();
		updateHead();
	}

	@Override
	public void executeSynced() {
		// The toggle starts from the saved flag, so a page rebuilt after a status check shows the
		// current value.
		useLocal = new ToggleSettingsItem(V.L("Settings.UseCRPTLocalModule"), this::setUseLocalCRPTModule,
				crptLocalModuleSettings.useLocalCRPTModule());
		var authData = new SettingsGroupItem(V.L("Settings.CRPTLocalModuleSettings"),
				new EditableSettingsItem(V.L("Settings.Kabinet.Login"), crptLocalModuleSettings.getLogin(),
						crptLocalModuleSettings::setLogin)
						.setKeyboardTask(stringTask(ENG)),
				new PasswordSettingsItem(V.L("Settings.Kabinet.Password"), crptLocalModuleSettings.getPassword(),
						crptLocalModuleSettings::setPassword)
						.setKeyboardTask(stringTask(ENG)),
				new SettingsGroupItem(
						(crptHost = new IpAddressSettingsItem(V.L("Settings.CRPTLocalModuleIp"),
								crptLocalModuleSettings.getServerHost(), this::setServerHost)
								.setKeyboardTask(stringTask(NUMPAD, '.'))
								.setConfirmEntityKiller(false)
								.setAdditionalStyle("-flex-grow-true")),
						new RunnableSettingsItem("",
								() -> searchVikiBox.runWith(crptLocalModuleSettings.getServerHost()).ifPresent(info -> {
									// The search starts from the saved host, and a found box fills
									// both the port and host fields.
									crptPort.set(info.getCrptPort().toString());
									crptHost.set(info.getHost());
								}))
								.setSkin(SETTINGS_SEARCH).setAdditionalStyle("-flex-grow-false"))
						.setAdditionalStyle("-column -hide-border"),
				crptPort = new NetworkPortSettingsItem(V.L("Settings.CRPTLocalModulePort"),
						crptLocalModuleSettings.getLocalCRPTModulePort() + "",
						crptLocalModuleSettings::setLocalCRPTModulePort));
		// The module is queried before the page is built; while it is disabled, the block shows
		// the values of an empty CRPTLocalModuleInfo.
		var localCRPTModuleInfo = getCrptLocalModuleInfo();
		var moduleData = new SettingsGroupItem(V.L("Settings.CRPTLocalModuleState"),
				new BaseSettingsItem(V.L("Settings.CRPTLocalModuleVersion"), localCRPTModuleInfo.getVersion())
						.setSkin(CLOUD_UPLOAD),
				new BaseSettingsItem(V.L("Settings.CRPTLocalModuleStatus"), localCRPTModuleInfo.getStatus().getStatus())
						.setSkin(STATE_DATABASE)
		).setAdditionalStyle("-column");
		// The state block is shown only while the toggle is on.
		moduleData.visibleProperty().bind(useLocal.onChangeProperty());
		// The page is kept so that onResume can show it again without rebuilding.
		settingsManager.showSettingPage(page = new SettingsPageEntity(useLocal, authData, moduleData));
	}

	/**
	 * The host is saved only if the checks pass. A name such as "cashbox.local" is looked up with
	 * getByName, and an unresolvable name throws into the catch, leaving the old host saved. The
	 * error dialog then resets the field to the stored host and reopens its editor.
	 */
	private void setServerHost(String value) {
		try {
			dialogManager.showSpinner(V.L("Settings.UTM.CheckHostName"));
			// Not an IP address: resolve the host name to check it
			if (!IpValidator.validateNotBlank(value))
				log.debug(V.L("Settings.CRPTLocalModuleIp") + " " + value + "(" + getByName(value) + ")");
			crptLocalModuleSettings.setServerHost(value);
			// On success this closes the spinner; on failure, the error dialog takes its place.
			dialogManager.closeDialog();
		} catch (Exception e) {
			dialogManager.showDialog(getErrorGotItBad(V.L("Dialogs.Error"),
					V.L("Settings.CRPTLocalModuleIp.HostException", value),
					() -> { crptHost.setDescription(crptLocalModuleSettings.getServerHost()); crptHost.getOnAction().run(); }));
		}
	}

	@NotNull
	private CRPTLocalModuleInfo getCrptLocalModuleInfo() {
		// This empty info is returned when the module is disabled or the query throws; the finally
		// block hides the spinner in both cases.
		var localCRPTModuleInfo = new CRPTLocalModuleInfo();
		try {
			if (crptLocalModuleSettings.useLocalCRPTModule()) {
				dialogManager.showSpinner(V.L("Common.WaitPlease"));
				// Any exception here, including one from a module bean that has not arrived yet,
				// is swallowed, and the empty info is returned.
				localCRPTModuleInfo = crptLocalModule.getLocalCRPTModuleInfo();
			}
		} catch (Exception e) {
			return localCRPTModuleInfo;
		} finally {
			dialogManager.hideSpinner();
		}
		return localCRPTModuleInfo;
	}

	@Override
	public void onResume() {
		LocalCRPTDatabaseSettingsScenario.super.onResume();
		// The stored page is shown again as it was, not rebuilt.
		settingsManager.showSettingPage(page);
	}

	@Override
	public void onFinishEvent() {
		// Leaving the page starts the daemon whenever the flag is still on, even if no status
		// check ran during this visit.
		if (crptLocalModuleSettings.useLocalCRPTModule()) crptLocalDaemon.forceStart();
		completeScenarioVoidResult();
	}

	@Override
	public void onRefresh() {
		checkLocalCRPTModuleState();
	}

	private void checkLocalCRPTModuleState() {
		// With the module off, the check only makes sure that the daemon is stopped.
		if (!crptLocalModuleSettings.useLocalCRPTModule()) {
			crptLocalDaemon.forceStop();
			return;
		}

		CRPTLocalStatuses state;
		try {
			dialogManager.showSpinner(V.L("Settings.CRPTLocalModuleSpinner"));
			// Any exception is turned into failure, so it ends in the default branch below.
			state = crptLocalModule.validateLocalCRPTModuleState(crptSettings.getShortToken());
		} catch (Exception e) {
			log.warn("Unexpected Local CRPT Module state check error", e);
			state = failure;
		} finally {
			dialogManager.hideSpinner();
		}

		// For ready, the daemon gets the status and starts, and the page is rebuilt to show the
		// new version and status. For initialization, the daemon also starts, and the rebuild
		// waits for the dialog. For no_response and every other status, the module is switched
		// off.
		switch (state) {
			case ready:
				crptLocalDaemon.applyState(state);
				crptLocalDaemon.forceStart();
				executeSynced();
				break;
			case initialization:
				crptLocalDaemon.applyState(state);
				crptLocalDaemon.forceStart();
				dialogManager.showDialog(warnLocalCRPTModuleInitialization(this::executeSynced));
				break;
			case no_response:
				disableLocalCRPTModule(state);
				dialogManager.showDialog(getErrorGotItBad(V.L("Settings.CRPTLocalModule.NoResponse"), () -> {}));
				break;
			case token_required:
				// The flag stays on until the user chooses: one dialog action turns the module
				// off, and the other opens the Rutoken settings.
				crptLocalDaemon.forceStop();
				dialogManager.showDialog(warnLocalCRPTModule(V.L("Settings.CRPTLocalModuleTokenAbsentError"),
						this::disableLocalCRPTModule, rutokenSettingsScenario::run));
				break;
			default:
				disableLocalCRPTModule(state);
				dialogManager.showDialog(getErrorGotItBad(V.L("Settings.CRPTLocalModule.InitializationFailed"),
						() -> {}));
				break;
		}
	}

	/**
	 * This clears the saved flag, stops the daemon and moves the toggle to off so the page
	 * matches.
	 */
	private void disableLocalCRPTModule() {
		crptLocalModuleSettings.setUseLocalCRPTModule(false);
		crptLocalDaemon.forceStop();
		useLocal.set(false);
	}

	/**
	 * This also records the failing status in the daemon and refreshes the header, since refresh
	 * must disappear once the module is off.
	 */
	private void disableLocalCRPTModule(CRPTLocalStatuses state) {
		disableLocalCRPTModule();
		crptLocalDaemon.applyState(state);
		updateHead();
	}

}
