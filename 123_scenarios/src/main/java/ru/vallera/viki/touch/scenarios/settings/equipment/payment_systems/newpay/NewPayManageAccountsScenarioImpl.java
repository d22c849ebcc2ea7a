/*
 * Lists the points of sale (accounts) of a NewPaySBP plugin and lets the user create them or edit
 * their name and active flag. execute stores the plugin, and executeSynced loads the accounts
 * behind a spinner and builds one row per account. Each row is also stored in accountItems under
 * the account's key. Editing and adding share editAccount, which opens a card dialog whose Save
 * action hands the changed account to a saver. onUpdate patches the matching row in place.
 * onInsert creates the account and rebuilds the whole page so the new row and its map entry exist.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.newpay;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.newpay.NewPayManageAccountsScenario;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.CardInputDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardToggle;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.newpay.NewPaySBP;
import ru.cynelin.newpay.domain.Account;
import ru.cynelin.newpay.domain.AccountsListResponse;

public class NewPayManageAccountsScenarioImpl implements NewPayManageAccountsScenario {

	/**
	 * Set in execute and read by editAccount, onUpdate and onInsert, which run later from dialog
	 * callbacks.
	 */
	private NewPaySBP plugin;

	@UI
	protected SettingsPlaceManager settingsManager;
	@UI
	protected DialogManager dialogManager;

	/**
	 * name and active are overwritten each time editAccount builds a dialog. The Save action reads
	 * whichever controls they reference at click time.
	 */
	private CardInput name;
	private CardToggle active;
	/**
	 * Maps an account key to its row so onUpdate can change one row without reloading. A rebuild
	 * overwrites entries that have the same key.
	 */
	private final Map<String, BaseSettingsItem<?>> accountItems = new HashMap<>();

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.PaymentSystem.PointOfSale.Manage");
	}

	@Override
	public Void execute(NewPaySBP plugin) {
		this.plugin = plugin;
		// The plugin is stored before delegating to the interface default, so the field is set for
		// later callbacks.
		return NewPayManageAccountsScenario.super.execute(plugin);
	}

	@Override
	public void executeSynced(NewPaySBP plugin) {
		try {
			// The spinner is hidden only on success. On failure an error dialog is shown instead,
			// and acknowledging it completes the scenario with no result.
			dialogManager.showSpinner(V.L("Common.WaitPlease"));
			AccountsListResponse accounts = plugin.getAccounts();
			settingsManager.showSettingPage(new SettingsPageEntity(
					new SettingsGroupItem(getAccountsItems(accounts))
			).setFabAction(new DialogServerAction(new DialogActionInfo().setSkin(ButtonSkin.getAddSkin()), (Runnable) this::addAccount)));
			dialogManager.hideSpinner();
		} catch (Exception e) {
			dialogManager.showDialog((Entity) DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), this::completeScenarioVoidResult));
		}
	}

	private Collection<BaseSettingsItem<?>> getAccountsItems(AccountsListResponse accounts) {
		return (Collection) accounts.stream().map(account -> {
			// Inactive accounts get the alert skin. The click handler captures the list size and
			// the account object as they are when the page is built.
			BaseSettingsItem<?> item = new RunnableSettingsItem(
					account.getName(), account.getDescription(),
					() -> editAccount(accounts.size(), account, this::onUpdate)
			).setSkin(account.isActive() ? null : UISkins.CART_OFF_ALERT);
			accountItems.put(account.getKey(), item);
			return item;
		}).collect(Collectors.toList());
	}

	private void editAccount(int count, Account account, Consumer<Account> saver) {
		// The active toggle is read-only for an account with no key, for the plugin's selected
		// account, or when fewer than two accounts exist. With count 1, the hint explains the last
		// account can't be deleted. With count 3 and the selected key, it explains the selected
		// one can't be. With a null key and count 3, the selected-account hint is used but the
		// toggle is hidden.
		boolean readOnly = account.getKey() == null
				|| account.getKey().equals(plugin.getAccountKey())
				|| count < 2;
		String hint = readOnly ? count < 2
				? V.L("Settings.PaymentSystem.PointOfSale.Forbidden.DeleteLast")
				: V.L("Settings.PaymentSystem.PointOfSale.Forbidden.DeleteSelected")
				: "";
		// The name is required and uses a Russian-layout string keyboard. The toggle is shown only
		// for accounts that have a key.
		CardGroup cardItems = new CardGroup()
				.addItems(
						name = new CardInput(
								V.L("Settings.PaymentSystem.PointOfSale.Name"),
								KeyboardFactory.stringKeyboard(KeyboardLayout.RU)
						).required(V.L("Settings.PaymentSystem.PointOfSale.Name.Forbidden")).init(account.getName()),
						active = new CardToggle(V.L("Settings.PaymentSystem.PointOfSale.Active"))
								.init(account.isActive())
								.setReadOnly(readOnly)
								.setVisible(account.getKey() != null)
								.setDescription(hint)
				);
		// The header depends on isNew. Save writes the dialog results into the same account object
		// and passes it to the saver. Cancel only closes the dialog.
		CardInputDialogEntity dialog = new CardInputDialogEntity(
				new CardInputDialogInfo()
						.setHeader(account.isNew() ? V.L("Settings.PaymentSystem.PointOfSale.Create") : V.L("Settings.PaymentSystem.PointOfSale.Change")))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save")),
						(Runnable) () -> saver.accept(account.setName(name.getResult()).setActive(active.getResult()))))
				.setLeftAction(new DialogServerAction(dialogManager::closeDialog, V.L("Common.Buttons.Cancel")))
				.addItems(cardItems);
		dialogManager.showDialog((Entity) dialog);
		dialog.focusFirst();
	}

	/**
	 * If no row is stored under the key, the server update still happens and the page stays as it
	 * is. Errors show a dialog that simply closes.
	 */
	private void onUpdate(Account account) {
		try {
			plugin.updateAccount(account);
			BaseSettingsItem<?> accountItem = accountItems.get(account.getKey());
			if (accountItem != null) {
				accountItem.setTitle(account.getName()).setDescription(account.getDescription()).setSkin(account.isActive() ? null : UISkins.CART_OFF_ALERT);
			}
		} catch (Exception e) {
			dialogManager.showDialog((Entity) DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), dialogManager::closeDialog));
		}
	}

	/**
	 * executeSynced is rerun so the new account is fetched with its server data and gets a row and
	 * a map entry.
	 */
	private void onInsert(Account account) {
		try {
			plugin.createAccount(account);
			executeSynced(plugin);
		} catch (Exception e) {
			dialogManager.showDialog((Entity) DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), dialogManager::closeDialog));
		}
	}

	private void addAccount() {
		// Passing 2 as the count keeps the fewer-than-two rule from making the new account
		// read-only. The key check still applies.
		editAccount(2, new Account().setName("").setActive(true).setNew(), this::onInsert);
	}
}
