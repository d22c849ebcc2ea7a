/*
 * Extends the shared payment system edit page with Yandex Pay items: an editable user token, a
 * read-only account line and two toggles bound straight to the plugin's slip and daily report
 * setters. Editing the token updates the plugin and refreshes the account line from it. On finish
 * the connection is validated; success completes. A failure shows a warning whose buttons either
 * complete with no result or only close the dialog.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.yandex;

import ru.cynelin.yandex.YandexPaySBP;
import ru.vallera.pos.bank.exception.InvalidConfigurationException;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.yandex.YandexPayEditScenario;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.EditPaymentSystemPluginScenarioImpl;

/**
 * Yandex Pay (SBP) page: the branch's user token (the account is then taken from the service), the account it gives,
 * slip printing and the daily report. Leaving the page checks the connection.
 */
public class YandexPayEditScenarioImpl extends EditPaymentSystemPluginScenarioImpl<YandexPaySBP> implements YandexPayEditScenario {

	/**
	 * Kept so setUserToken can refresh the account description after a token change.
	 */
	private BaseSettingsItem account;

	@Override
	public void executeSynced(YandexPaySBP plugin) {
		// The page is built from the inherited plugin field; the extra items go into the first
		// group of the page that getPage returns.
		SettingsPageEntity page = getPage(this.plugin);
		SettingsGroupItem itemsGroup = (SettingsGroupItem) page.getItems().iterator().next();
		itemsGroup.addItems(
				new EditableSettingsItem(V.L("Settings.PaymentSystem.UserToken"), this.plugin.getUserToken(), this::setUserToken),
				account = new BaseSettingsItem(V.L("Settings.PaymentSystem.PointOfSale"), this.plugin.getAccountDescription()),
				new ToggleSettingsItem(V.L("Settings.PaymentSystem.PrintSlips"), V.L("Settings.PaymentSystem.PrintSlips.Hint"),
						this.plugin::setPrintSlip, this.plugin.isPrintSlip()),
				new ToggleSettingsItem(V.L("Settings.PaymentSystem.DailyReport"), V.L("Settings.PaymentSystem.DailyReport.Hint"),
						this.plugin::setUseDailyReport, this.plugin.isUseDailyReport()));
		settingsManager.showSettingPage(page);
	}

	private void setUserToken(String userToken) {
		plugin.setUserToken(userToken);
		// The description is read back from the plugin, so the shown account follows whatever the
		// new token yields.
		account.setDescription(plugin.getAccountDescription());
	}

	@Override
	public void onFinishEvent() {
		try {
			// With no plugin, validation is skipped and the scenario completes at once.
			if (plugin != null) {
				dialogManager.showSpinner(V.L("Settings.PaymentSystem.Validation"));
				plugin.validateConnection();
			}
			completeScenario();
		} catch (InvalidConfigurationException e) {
			dialogManager.showDialog((Entity) DialogsCommons.paymentSystemWarning(e.getImage(), e.getTitle(), e.getMessage(),
					this::completeScenarioVoidResult, dialogManager::closeDialog));
		} catch (Exception e) {
			dialogManager.showDialog((Entity) DialogsCommons.paymentSystemWarning(plugin.getImage(), V.L("Settings.PaymentSystem.ConfigurationError"), e.getMessage(),
					this::completeScenarioVoidResult, dialogManager::closeDialog));
		}
	}
}
