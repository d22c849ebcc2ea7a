/*
 * Builds the cash drawer settings page with two toggles bound straight to CashDrawerSettings
 * setters and one action that opens the drawer. The drawer module is delivered to init by the
 * bundle manager. Opening the drawer is a direct call on that module, and any exception from the
 * call is shown in an error dialog that only closes itself.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment;

import ru.vallera.pos.cashdrawer.CashDrawerModule;
import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.CashDrawerSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Параметры денежного ящика: ожидание закрытия, открытие при автоизъятии и проверка открытия.
 */
public class CashDrawerSettingsScenarioImpl implements CashDrawerSettingsScenario, CommonSettingsScenario {

	private final CashDrawerSettings settings = SettingsManager.getSettings(CashDrawerSettings.class);

	@UI
	private SettingsPlaceManager settingsManager;
	@UI
	private DialogManager dialogManager;

	/**
	 * Filled in by init's callback when the module becomes available.
	 */
	private CashDrawerModule cashDrawer;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.CashDrawer");
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CashDrawerModule.class, it -> cashDrawer = it);
	}

	@Override
	public void executeSynced() {
		// Each toggle starts at the stored value and calls its setter on every change, so a choice
		// is stored as soon as it is flipped.
		ToggleSettingsItem useCloseEvent = new ToggleSettingsItem(V.L("Settings.CashDrawer.UseCloseEvent"),
				settings::setUseCloseEvent, settings.useCloseEvent());
		ToggleSettingsItem openOnAutoWithdrawal = new ToggleSettingsItem(V.L("Settings.CashDrawer.OpenOnAutoWithdrawal"),
				settings::setOpenOnAutoWithdrawal, settings.isOpenOnAutoWithdrawal());
		RunnableSettingsItem open = new RunnableSettingsItem(V.L("Settings.CashDrawer.Open"), this::openDrawer);
		settingsManager.showSettingPage(new SettingsPageEntity(useCloseEvent, openOnAutoWithdrawal, open));
	}

	private void openDrawer() {
		try {
			cashDrawer.openDrawer();
		} catch (Exception e) {
			// The error dialog closes itself and leaves the settings page as it was, so the open
			// action can be tried again.
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), dialogManager::closeDialog));
		}
	}
}
