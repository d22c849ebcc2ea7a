/*
 * Builds the edit page for a NewPaySBP plugin on top of the base page from the parent scenario,
 * and validates the connection when the user finishes. The parent supplies the plugin field, the
 * page, the managers and the completion methods. executeSynced appends a user-token field, a
 * point-of-sale item, the account-management entry and toggles to the first group of that page.
 * Changing the token or picking an account re-reads the plugin's account description into the
 * point-of-sale item. onFinishEvent validates behind a spinner, then either completes or shows a
 * warning dialog.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.newpay;

import java.util.function.Predicate;

import ru.vallera.pos.bank.exception.InvalidConfigurationException;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.newpay.NewPayEditScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.newpay.NewPayManageAccountsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.newpay.NewPaySelectAccountScenario;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.EditPaymentSystemPluginScenarioImpl;
import ru.cynelin.newpay.NewPaySBP;
import ru.cynelin.newpay.ResBundleNewPay;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.validators.Validators;

public class NewPayEditScenarioImpl extends EditPaymentSystemPluginScenarioImpl<NewPaySBP> implements NewPayEditScenario {

	@Use
	private NewPaySelectAccountScenario selectAccountScenario;
	@Use
	private NewPayManageAccountsScenario manageAccountsScenario;

	/**
	 * Assigned inside executeSynced, so setUserToken and selectAccount need that page to have been
	 * built before they can update the item.
	 */
	private RunnableSettingsItem account;

	@Override
	public void executeSynced(NewPaySBP plugin) {
		// The page is built from the inherited plugin field, not from the method parameter. The
		// first page item is cast to a group, and every new item is appended to that group.
		SettingsPageEntity page = getPage(this.plugin);
		SettingsGroupItem itemsGroup = (SettingsGroupItem) page.getItems().iterator().next();

		// Each toggle takes a plugin setter reference, so flipping it writes straight into the
		// plugin.
		ToggleSettingsItem printSlips = new ToggleSettingsItem(V.L("Settings.PaymentSystem.PrintSlips"),
				V.L("Settings.PaymentSystem.PrintSlips.Hint"), this.plugin::setPrintSlip, this.plugin.isPrintSlip());

		ToggleSettingsItem dailyReport = new ToggleSettingsItem(V.L("Settings.PaymentSystem.DailyReport"),
				V.L("Settings.PaymentSystem.DailyReport.Hint"), this.plugin::setUseDailyReport, this.plugin.isUseDailyReport());

		// The production toggle is shown only when the debug flag is present.
		ToggleSettingsItem useProduction = new ToggleSettingsItem(ResBundleNewPay.getString("UseProduction"),
				this.plugin::setUseProduction, this.plugin.isUseProduction())
				.setVisible(DebugUtils.hasDebugFlag());

		// Input is checked against the pattern \d{18}, eighteen digits, and a numeric keyboard is
		// shown.
		EditableSettingsItem userToken = new EditableSettingsItem(V.L("Settings.PaymentSystem.UserToken"), this.plugin.getUserToken(),
				this::setUserToken, InputValidator.of((Predicate<String>) s -> Validators.patternValidator(s, "\\d{18}")))
				.setKeyboardTask(ShowKeyboardTask.integerTask());

		RunnableSettingsItem manageAccounts = new RunnableSettingsItem(V.L("Settings.PaymentSystem.PointOfSale.Manage"),
				() -> manageAccountsScenario.runWith(this.plugin));

		// The point-of-sale item and the manage entry share a nested group styled as a column. The
		// point-of-sale item is stored in the account field in the same step.
		itemsGroup.addItems(
				userToken,
				new SettingsGroupItem(
						account = new RunnableSettingsItem(
								V.L("Settings.PaymentSystem.PointOfSale"), this.plugin.getAccountDescription(), this::selectAccount
						),
						manageAccounts
				).setAdditionalStyle("-column"),
				printSlips,
				dailyReport,
				useProduction
		);

		settingsManager.showSettingPage(page);
	}

	/**
	 * The account description comes from the plugin and can depend on the token, so it is re-read
	 * after every token change.
	 */
	private void setUserToken(String userToken) {
		plugin.setUserToken(userToken);
		account.setDescription(plugin.getAccountDescription());
	}

	/**
	 * After the selection scenario returns, the row shows the plugin's current account.
	 */
	private void selectAccount() {
		selectAccountScenario.runWith(plugin);
		account.setDescription(plugin.getAccountDescription());
	}

	@Override
	public void onFinishEvent() {
		// A null plugin skips validation and completes at once. An InvalidConfigurationException
		// supplies its own image, title and message. Any other exception uses the plugin image and
		// a generic configuration-error title. Both warning dialogs receive
		// completeScenarioVoidResult and closeDialog as their two callbacks.
		try {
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
