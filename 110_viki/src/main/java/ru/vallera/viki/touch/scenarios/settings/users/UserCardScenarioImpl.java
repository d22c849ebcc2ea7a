/*
 * Shows an input dialog for a user's card number, limited to CARD_LENGTH digits on an integer
 * keyboard. A value typed in the dialog, or a value delivered through onUserCard or
 * onUserCardBarcode, is passed on to completeScenario.
 */
package ru.vallera.viki.touch.scenarios.settings.users;

import ru.vallera.viki.core.scenarios.settings.users.UserCardScenario;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.VikiLang;

public class UserCardScenarioImpl implements UserCardScenario {
	
	/**
	 * Serves both as the keyboard's maximum length and as the only non-empty length that
	 * checkCardNumber accepts.
	 */
	private static final int CARD_LENGTH = 6;

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(String cardNumber) {
		// Typed text goes from the accumulator to completeScenario, checkCardNumber validates the
		// entry, and completeScenarioVoidResult is handed over as the last callback.
		InputDialogEntity content = DialogsSettings.getBaseSettingsDialog(VikiLang.getString("Settings.Users.Card"), cardNumber,
				new KeyboardAccumulator(this::completeScenario)
		.setMaxLength(CARD_LENGTH)
		.setInputValidator(InputValidator.of(ShowKeyboardTask.integerTask())), this::checkCardNumber, this::completeScenarioVoidResult);
		dialogManager.showInputDialog(content, ShowKeyboardTask.integerTask());
		
	}

	@Override
	public void onUserCard(String userCard) {
		completeScenario(userCard);
	}
	
	@Override
	public void onUserCardBarcode(String userCard) {
		completeScenario(userCard);
	}

	/**
	 * Accepts null, empty, or exactly CARD_LENGTH characters: "12345" fails, "123456" passes, and
	 * "" passes.
	 */
	private boolean checkCardNumber(String newPassword) {
		return newPassword == null 
				|| newPassword.length() == 0
				|| newPassword.length() == CARD_LENGTH;
	}

}
