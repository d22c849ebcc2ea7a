/*
 * Shows the main-menu power dialog as a select box whose entries lock the screen, restart, and
 * exit or switch off, each calling ShutdownScenario with ExitReason.MAIN_MENU. executeSynced first
 * captures the standalone flag, then asks the UpdateDaemon whether an update is pending and calls
 * one of the two event methods. Those two methods differ only in the restart entry they pass to
 * showListBox. init must run before the menu is built, because showListBox reads the settings it
 * loads.
 */
package ru.vallera.viki.touch.scenarios.common.shutdown;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.LoginMode;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownMenuScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.UpdateDaemon;
import ru.cynelin.start.StartProductInfo;

public class ShutdownMenuScenarioImpl implements ShutdownMenuScenario {

	@Use
	private ShutdownScenario shutdown;
	@Use
	private LoginMode loginMode;
	@UI
	private DialogManager dialogManager;

	private StartSettings settings;
	private boolean standalone;

	@Override
	public void init() {
		settings = SettingsManager.getSettings(StartSettings.class);
	}

	@Override
	public void executeSynced() {
		// Kept in a field because showListBox and both event methods read it; calling an event
		// method before this runs would use the default false.
		standalone = StartProductInfo.getInstance().isStandalone();

		Optional<UpdateDaemon> updateDaemon = DaemonManager.getDaemon(UpdateDaemon.class);
		// A missing daemon is treated the same as no pending update.
		if (updateDaemon.filter(UpdateDaemon::isUpdateExists).isPresent()) {
			eventUpdateExists();
		} else {
			eventUpdateNotExists();
		}
	}

	private void showListBox(RunnableSettingsItem restart) {
		List<BaseSettingsItem> items = new ArrayList<>();
		// Entries come in a fixed order: optional lock, restart, power, then service mode; for
		// example, a non-standalone Windows device with the lock screen on gets four entries.
		if (settings.isUseLockScreen()) {
			items.add(new RunnableSettingsItem(V.L("Menu.Lock"), this::inBlock).setSkin(UISkins.LOCK_OUTLINE));
		}
		items.add(restart.setSkin(UISkins.RESTART));
		if (standalone) {
			items.add(new RunnableSettingsItem(V.L("Menu.Exit"), () -> shutdown.exit(ExitReason.MAIN_MENU)).setSkin(UISkins.POWER));
		} else {
			items.add(new RunnableSettingsItem(V.L("Menu.SwitchOff"), () -> shutdown.shutdown(ExitReason.MAIN_MENU)).setSkin(UISkins.POWER));
			if (DeviceInfo.getInfo().isWindows()) {
				items.add(new RunnableSettingsItem(V.L("Settings.AboutDevice.ServiceMode"), () -> shutdown.serviceMode(ExitReason.MAIN_MENU)).setSkin(UISkins.BUILD));
			}
		}

		dialogManager.showSelectBox(new SelectBoxEntity(items, new SelectBoxInfo(), this::completeScenarioVoidResult));
	}

	/**
	 * The menu is closed before login mode is activated.
	 */
	private void inBlock() {
		dialogManager.closeDialog();
		loginMode.activate();
	}

	@Override
	public void eventUpdateNotExists() {
		if (standalone) {
			showListBox(new RunnableSettingsItem(V.L("Menu.SoftRestart"), () -> shutdown.softRestart(ExitReason.MAIN_MENU)));
		} else {
			showListBox(new RunnableSettingsItem(V.L("Menu.Restart"), () -> shutdown.restart(ExitReason.MAIN_MENU)));
		}
	}

	@Override
	public void eventUpdateExists() {
		// Both modes do a soft restart here; only the label depends on standalone.
		showListBox(new RunnableSettingsItem(standalone ? V.L("Menu.UpdateAndSoftRestart") : V.L("Menu.UpdateAndRestart"), () -> shutdown.softRestart(ExitReason.MAIN_MENU)));
	}
}
