/*
 * Shows the recovery-mode select box, whose entries call the immediate Now variants of
 * ShutdownScenario with ExitReason.RECOVERY_MODE. A standalone product gets soft restart and exit.
 * Otherwise the box offers service mode, restart and switch off. The box completes the scenario
 * through completeScenario.
 */
package ru.vallera.viki.touch.scenarios.common.shutdown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownRecoveryScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;

public class ShutdownRecoveryScenarioImpl implements ShutdownRecoveryScenario {

	@Use
	private ShutdownScenario shutdown;
	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced() {
		showListBox();
	}

	private void showListBox() {
		List<BaseSettingsItem> items = new ArrayList<>();
		// The standalone flag is read each time the box is built rather than kept in a field.
		if (StartProductInfo.getInstance().isStandalone()) {
			Collections.addAll(items, new RunnableSettingsItem(V.L("Menu.SoftRestart"), () -> shutdown.softRestartNow(ExitReason.RECOVERY_MODE)).setSkin(UISkins.RESTART),
							new RunnableSettingsItem(V.L("Menu.Exit"), () -> shutdown.exitNow(ExitReason.RECOVERY_MODE)).setSkin(UISkins.POWER));
		} else {
			// Service mode is offered here without an operating-system check, and it is listed
			// first.
			Collections.addAll(items, new RunnableSettingsItem(V.L("Settings.AboutDevice.ServiceMode"), () -> shutdown.serviceModeNow(ExitReason.RECOVERY_MODE)).setSkin(UISkins.BUILD),
							new RunnableSettingsItem(V.L("Menu.Restart"), () -> shutdown.restartNow(ExitReason.RECOVERY_MODE)).setSkin(UISkins.RESTART),
							new RunnableSettingsItem(V.L("Menu.SwitchOff"), () -> shutdown.shutdownNow(ExitReason.RECOVERY_MODE)).setSkin(UISkins.POWER));
		}

		dialogManager.showSelectBox(new SelectBoxEntity(items, new SelectBoxInfo(), this::completeScenario));
	}
}
