/*
 * Lets the user pick which point of sale (account) a NewPaySBP plugin uses, from a radio select
 * box of its accounts. Accounts without a key are left out. The plugin's current account starts
 * selected, and inactive accounts are disabled. Confirming sets the plugin's account and completes
 * the scenario, while cancel or an error completes it with no result.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.newpay;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.newpay.NewPaySelectAccountScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.newpay.NewPaySBP;
import ru.cynelin.newpay.domain.Account;
import ru.cynelin.newpay.domain.AccountsListResponse;

public class NewPaySelectAccountScenarioImpl implements NewPaySelectAccountScenario {

	@UI
	private DialogManager dialogManager;

	private NewPaySBP plugin;

	@Override
	public void executeSynced(NewPaySBP plugin) {
		// Stored so selectAccount, called later from the dialog, can reach the plugin.
		this.plugin = plugin;
		try {
			dialogManager.showSpinner(V.L("Common.WaitPlease"));
			AccountsListResponse accounts = plugin.getAccounts();
			// Keyless accounts are filtered out first, since the selection check calls equals on
			// the key. Each Account is also the radio item's value, so it can be read back on
			// confirm.
			dialogManager.showDialog(new SelectBoxEntity<RadioSettingsItem<Account>>(
					(List) accounts.stream()
							.filter(m -> m.getKey() != null)
							.map(m -> new RadioSettingsItem<>(
									m.getName(), m.getDescription(), m, m.getKey().equals(plugin.getAccountKey())
							).setEnabled(m.isActive())).collect(Collectors.toList()),
					V.L("Settings.PaymentSystem.PointOfSale.Header"),
					V.L("Common.Buttons.Confirm")
			).setConfirmConsumer(this::selectAccount).setCloseAction(new DialogServerAction(this::completeScenarioVoidResult, V.L("Common.Buttons.Cancel"))));
		} catch (Exception e) {
			// A loading failure shows an alert with the exception message. Its acknowledge button
			// completes the scenario with no result.
			dialogManager.showDialog((Entity) DialogsCommons.warnConfirmation(DialogImage.INTERNET_BANKING, V.L("Common.Buttons.GotIt"), V.L("Dialogs.Error"),
					e.getMessage(), this::completeScenarioVoidResult, null).setStyle(DialogStyle.ALERT));
		}
	}

	private void selectAccount(RadioSettingsItem<Account> item) {
		// The Account given to the chosen radio item is read back through getId and cast.
		plugin.setAccount((Account) item.getId());
		completeScenario();
	}
}
