/*
 * Builds the acquiring settings page from four items: the enable toggle, the terminal model, the
 * second copy toggle and the service operations entry. Which items are visible depends on three
 * things: whether the bank is enabled, whether the chosen terminal is external, and whether the
 * bank offers service operations. Turning the toggle on runs the terminal selection scenario and
 * waits for its result. If that gives no terminal, the toggle is switched back off. The model row
 * is bound to the toggle, while the other rows are shown or hidden by hand in enableBank and
 * changeBankTerminal.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.bank;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsParams;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankTerminalSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.SelectBankTerminalScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Сценарий настроек оборудования - Эквайринг
 */
public class BankTerminalSettingsScenarioImpl implements BankTerminalSettingsScenario, CommonSettingsScenario {
	private RunnableSettingsItem bankType;
	private RunnableSettingsItem serviceOperations;
	private ToggleSettingsItem useBank;
	private ToggleSettingsItem printSecondCopy;
	private Bank bank;
	private BankSettings bankSettings;

	@UI
	private SettingsPlaceManager settingsManager;

	@Use
	private BankOperationsScenario bankOperations;

	@Use
	private SelectBankTerminalScenario selectBankTerminal;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.BankTerminal");
	}

	@Override
	public void init() {
		bankSettings = SettingsManager.getSettings(BankSettings.class);
		VikiBundleManager.getBeanWhenAvailable(Bank.class, it -> bank = it);
	}

	@Override
	public void executeSynced() {
		// Initial toggle state and model name are read from the bank each time the page is built.
		useBank = new ToggleSettingsItem(V.L("Settings.BankTerminal.UseBankTerminal"), this::enableBank, bank.isEnabled());
		bankType = new RunnableSettingsItem(V.L("Settings.BankTerminal.Model"), bank.getBankTerminal().getReadableName(), this::changeBankTerminal);
		// Because of this binding, the model row appears and disappears with the toggle without
		// explicit setVisible calls.
		bankType.visibleProperty().bind(useBank.onChangeProperty());
		printSecondCopy = new ToggleSettingsItem(V.L("Settings.BankTerminal.PrintSecondCopy"), bankSettings::setPrintSecondCopy, bankSettings.isPrintSecondCopy());
		// A second copy option is offered only for an enabled, non-external terminal.
		printSecondCopy.setVisible(bank.isEnabled() && !bank.getBankTerminal().isExternal());
		serviceOperations = new RunnableSettingsItem(V.L("Settings.BankTerminal.ServiceOperations"), () -> bankOperations.runWith(new BankOperationsParams(false, bank.getAvailableServiceOperations())));
		// The service operations entry is hidden when the bank is disabled or the terminal offers
		// no operations.
		serviceOperations.setVisible(bank.isEnabled() && !bank.getAvailableServiceOperations().isEmpty());
		settingsManager.showSettingPage(new SettingsPageEntity(useBank, bankType, printSecondCopy, serviceOperations));
	}

	/**
	 * Switching on does not enable the bank here; the selection scenario does that when a terminal
	 * is confirmed.
	 */
	private void enableBank(Boolean enabled) {
		if (enabled) {
			changeBankTerminal();
		} else {
			bank.setEnabled(false);
			// Clears the model name so that a disabled bank shows no terminal.
			bankType.setDescription(null);
			serviceOperations.setVisible(false);
			printSecondCopy.setVisible(false);
		}
	}

	private void changeBankTerminal() {
		// The current terminal is passed in so that it is preselected; null means no terminal came
		// back from the selection.
		BankTerminal selectedBankTerminal = selectBankTerminal.runWith(bank.getBankTerminal()).orElse(null);
		if (selectedBankTerminal != null) {
			bankType.setDescription(selectedBankTerminal.getReadableName());
			// Operations are queried again because the bank now holds the newly selected terminal.
			serviceOperations.visibleProperty().set(!bank.getAvailableServiceOperations().isEmpty());
			printSecondCopy.setVisible(!selectedBankTerminal.isExternal());
		} else {
			// Without a terminal, the toggle is reset so that the page does not show the bank as
			// enabled.
			useBank.set(false);
			printSecondCopy.setVisible(false);
		}
	}
}
