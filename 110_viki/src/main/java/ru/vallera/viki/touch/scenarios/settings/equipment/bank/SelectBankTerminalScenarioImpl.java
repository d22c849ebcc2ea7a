/*
 * Shows a radio list of the terminals the bank supports, with the current one checked. Confirming
 * enables the bank, stores the terminal, applies the settings with a spinner, and returns the
 * chosen terminal. The radio items are built once when the Bank bean arrives and are reused on
 * every run; only their checked state is reset. Cancelling returns the current terminal only if
 * the bank is still enabled, otherwise null.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.bank;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.bank.exception.BankNeedLoadPropertiesException;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.SelectBankTerminalScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Реализация сценария выбора банковского терминала.
 *
 */
public class SelectBankTerminalScenarioImpl implements SelectBankTerminalScenario {
	private static final Logger log = LoggerFactory.getLogger(SelectBankTerminalScenarioImpl.class);
	/**
	 * Filled once in the init callback and kept for the lifetime of this object, so the list is
	 * not rebuilt for each dialog.
	 */
	private final ArrayList<RadioSettingsItem<BankTerminal>> selectElements = new ArrayList<>();
	private Bank bank;
	@UI
	private DialogManager dialogManager;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(Bank.class, it -> {
			bank = it;
			selectElements.addAll(bank.getSupportedTerminals().stream()
							.map(terminal -> new RadioSettingsItem<>(terminal.getReadableName(), terminal))
							.collect(Collectors.toList()));
		});
	}

	@Override
	public void executeSynced(BankTerminal currentBankTerminal) {
		// Matching uses identity (==), so at most the identical instance is checked; a null
		// current terminal leaves every item unchecked.
		selectElements.forEach(e -> e.onChangeProperty().set(currentBankTerminal == e.getId()));
		SelectBoxEntity<RadioSettingsItem<BankTerminal>> content = new SelectBoxEntity<>(selectElements,
						new SelectBoxInfo(V.L("Settings.BankTerminal.Select")),
						V.L("Common.Buttons.Confirm"))
						.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), () -> cancel(currentBankTerminal)))
						.setConfirmConsumer(this::selectBankTerminal);
		dialogManager.showSelectBox(content);
	}

	private void cancel(BankTerminal currentBankTerminal) {
		// When opened from the enable toggle with the bank still disabled, cancelling yields null,
		// and the settings page turns the toggle back off.
		completeScenario(bank.isEnabled() ? currentBankTerminal : null);
	}

	private void selectBankTerminal(RadioSettingsItem<BankTerminal> bankTerminal) {
		BankTerminal bankId = bankTerminal.getId();
		try {
			bank.setEnabled(true);
			bank.setBankTerminal(bankId);
			// Enabling and setting the terminal come first so that onSettingsChanged applies the
			// new choice, reporting progress through the spinner.
			bank.onSettingsChanged(dialogManager::showSpinner);
			completeScenario(bankId);
		} catch (BankNeedLoadPropertiesException e) {
			log.warn(e.getMessage());
			completeScenario(bankId);
		} catch (BankException e) {
			// Any other BankException rolls back the enabling, and dismissing the alert ends the
			// scenario without a result.
			bank.setEnabled(false);
			dialogManager.showDialog(DialogsSettings.alertBankSearch(this::completeScenarioVoidResult));
		}
	}
}
