/*
 * Builds the recovery screen shown when startup reports a problem. onActivateMode stores the
 * StartProblem and calls refreshPage, which lists a failure-styled item describing the problem,
 * the actions chosen for that problem type and a group of general actions, then passes the page to
 * recoveryPlace. All item builders read the shared problem field, so refreshPage and onResume need
 * onActivateMode to have run first. Instruction text shown by the install and update actions is
 * fetched on the first tap and cached in instruction.
 */
package ru.vallera.viki.touch.scenarios.recovery;

import static ru.vallera.viki.lang.V.L;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.SaveLogScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownRecoveryScenario;
import ru.vallera.viki.core.scenarios.recovery.RecoveryMode;
import ru.vallera.viki.core.scenarios.recovery.RestoreDBScenario;
import ru.vallera.viki.core.scenarios.settings.network.EthernetNetworkSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.update.UpdateSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.wifi.WiFiSettingsScenario;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.MinMaxNumberSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.recovery.RecoveryPlace;
import ru.vallera.viki.touch.daemons.network.CheckUpdateDaemon;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.init.DatabaseCreator;
import ru.cynelin.start.services.mission_control.StartProblem;
import ru.cynelin.start.services.mission_control.StartProblemType;

public class RecoveryModeImpl implements RecoveryMode
{
	private StartProblem			problem;
	private String					instruction;
	@Use
	private EthernetNetworkSettingsScenario ethActivate;
	@Use
	private WiFiSettingsScenario	wifiActivate;
	@Use
	private UpdateSettingsScenario updateSettingsScenario;
	@Use
	private RestoreDBScenario		restoreDBScenario;
	@Use
	private ShutdownRecoveryScenario shutDownRecoveryScenario;
	@Use
	private SaveLogScenario saveLogScenario;
	
	@UI
	private RecoveryPlace			recoveryPlace;
	@UI
	private DialogManager			dialogManager;

	private DatabaseSettings		dbSettings;

	@Override
	public String getHeaderTitle()
	{
		return L("RecoveryMode.Title");
	}

	@Override
	public void init()
	{
		dbSettings = new DatabaseSettings();
	}

	@Override
	public void onActivateMode(StartProblem problem)
	{
		// Passes DaemonManager a callback that sets the recovery-specific download-complete
		// message on the CheckUpdateDaemon instance it is given.
		DaemonManager.getWhenAvailable(CheckUpdateDaemon.class, d -> d.setCompleteMessage(L("Status.Recovery.DownloadComplete")));
		this.problem = problem;
		// Only a JVM_NEED_UPDATE problem records a successful start through StartSystemInfo, and
		// it does so before the page is built.
		if (this.problem.getType() == StartProblemType.JVM_NEED_UPDATE)
		{
			StartSystemInfo.setSuccessfulStart();
		}
		refreshPage();
	}

	/**
	 * Rebuilds the whole page from scratch on each call, so its items always reflect the current
	 * problem and the current dbSettings timeout.
	 */
	public void refreshPage()
	{
		SettingsPageEntity settingsPageEntity = new SettingsPageEntity(collectItems());
		recoveryPlace.showSettingPage(settingsPageEntity);
	}

	/**
	 * Order on screen is fixed: the problem item first, then zero or more problem-specific
	 * actions, then the additional-actions group last.
	 */
	private List<? extends BaseSettingsItem> collectItems()
	{
		ArrayList<BaseSettingsItem> groups = new ArrayList<>();
		groups.add(initDetectedProblem());
		groups.addAll(initPossibleActions());
		groups.add(initExtraActions());
		return groups;
	}

	private BaseSettingsItem initDetectedProblem()
	{
		BaseSettingsItem item = new BaseSettingsItem(problem.getTitle(), problem.getDescription());
		item.setSkin(UISkins.FAIL);
		return item;
	}

	private Collection<? extends BaseSettingsItem> initPossibleActions()
	{
		List<BaseSettingsItem> result = new ArrayList<>();
		// Problem types without a case here add no actions, so the page then holds only the
		// problem item and the extra group.
		switch (problem.getType())
		{
		case POSTGRES_NOT_FOUND:
		{
			result.add(new RunnableSettingsItem(L("RecoveryMode.InstallPostgres"),
					() ->
					{
						// The text is looked up once and reused on later taps; the same field is
						// also filled by the JVM case.
						if (instruction == null)
						{
							instruction = StartSystemInfo.getPostgresInstruction();
						}
						dialogManager.showMessage("", null, instruction);
					}));
			break;
		}
		case DB_VERSION_GRATER_THAN_CASH:
		{
			result.add(new RunnableSettingsItem(L("Settings.RemoteUpdate.UpdateCash"), updateSettingsScenario::run));
			break;
		}
		case DB_NOT_STARTED:
		{
			try
			{
				// Only the label depends on whether the backup file exists; both labels run the
				// restore scenario with the same backup path, and that scenario decides itself
				// between restoring and recreating.
				result.add(new RunnableSettingsItem(
						Files.exists(DatabaseCreator.DB_BACKUP_FILE_PATH)
								? L("RecoveryMode.RestoreDatabase")
								: L("RecoveryMode.RecreateDatabase"),
						() -> restoreDBScenario.runWith(DatabaseCreator.DB_BACKUP_FILE_PATH)));
				// The editable timeout accepts 1000 up to Integer.MAX_VALUE, starts from the
				// stored value and is written back to dbSettings after Integer.parseInt.
				result.add(new MinMaxNumberSettingsItem(
						L("RecoveryMode.RestoreDatabase.ChangeTimeout"),
						String.valueOf(dbSettings.getStartupTimeout()),
						1000, Integer.MAX_VALUE,
						s -> dbSettings.setStartupTimeout(Integer.parseInt(s))));
			}
			catch (Exception e)
			{
				// Any exception while building these items is only printed, so the page still
				// appears, possibly without one or both database items.
				e.printStackTrace();
			}
			break;
		}
		case JVM_NEED_UPDATE:
			result.add(new RunnableSettingsItem(L("Settings.RemoteUpdate.UpdateJVM"), () ->
			{
				if (instruction == null)
				{
					instruction = StartSystemInfo.getJVMInstruction();
				}
				dialogManager.showMessage("", null, instruction);
			}));
			break;
		}

		return result;
	}

	private SettingsGroupItem initExtraActions()
	{
		List<BaseSettingsItem> items = new ArrayList<>();
		// Network setup actions are offered only on non-Windows devices; saving the debug log and
		// switching off are always offered.
		if (!DeviceInfo.getInfo().isWindows())
		{
			items.add(new RunnableSettingsItem(L("Settings.WiFi.Set"), wifiActivate::run));
			items.add(new RunnableSettingsItem(L("Settings.Ethernet.Set"), ethActivate::run));
		}
		items.add(new RunnableSettingsItem(L("Log.SaveDebugLog"), saveLogScenario::run));
		items.add(new RunnableSettingsItem(L("Menu.SwitchOff.Recovery"), shutDownRecoveryScenario::run));

		return new SettingsGroupItem(L("RecoveryMode.Additional"), items);
	}

	@Override
	public void onResume()
	{
		// Refreshes the page on resume so it picks up changes made while another scenario was
		// open, such as a new startup timeout.
		updateHead();
		refreshPage();
	}

}
