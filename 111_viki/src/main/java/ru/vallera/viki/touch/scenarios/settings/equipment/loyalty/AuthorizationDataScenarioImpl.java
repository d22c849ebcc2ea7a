/*
 * Collects login credentials for an external loyalty module through a card dialog with a username
 * input that must pass email validation and a password input that must not be blank. The dialog's
 * Cancel action ends the scenario with false. Apply calls complete, which checks both inputs,
 * copies them into the loyalty module and ends the scenario with true. The fields built in
 * executeSynced are the shared state that complete reads back.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.loyalty;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.utils.EmailUtils;
import ru.vallera.viki.core.scenarios.settings.equipment.loyalty.AuthorizationDataScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardPasswordInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.loyalty.ExternalLoyaltyModule;

public class AuthorizationDataScenarioImpl implements AuthorizationDataScenario {

	@UI
	private DialogManager dialogManager;

	/**
	 * Null until the callback registered in init receives the bean.
	 */
	private ExternalLoyaltyModule loyalty;

	/**
	 * Replaced on every executeSynced call, so complete always reads the inputs of the latest
	 * dialog shown.
	 */
	private CardInput username;
	private CardPasswordInput password;
	private CardDialogEntity dialog;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(ExternalLoyaltyModule.class, it -> loyalty = it);
	}

	@Override
	public void executeSynced() {
		username = new CardInput(V.L("Settings.ExternalLoyalty.Username"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG));
		// `and` adds a check with its error message; for example "admin" fails
		// EmailUtils.validate.
		username.getValidator().and(EmailUtils::validate, "Не правильно указано имя пользователя");
		password = new CardPasswordInput(V.L("Settings.ExternalLoyalty.Password"), KeyboardFactory.stringKeyboard(KeyboardLayout.ENG));
		// isNotBlank rejects null, "" and whitespace-only input such as "   ".
		password.getValidator().and(StringUtils::isNotBlank, "Не указан пароль");
		// The dialog is assigned to the field inline so that complete can validate its items.
		dialogManager.showDialog(dialog = new CardDialogEntity(
		    new CardDialogInfo().setHeader(V.L("Settings.ExternalLoyalty.AuthorizationData")).setAdditionalStyle("-authorization"))
		        .setLeftAction(new DialogServerAction(() -> completeScenario(false), V.L("Common.Buttons.Cancel")))
		        .setRightAction(
		            new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Apply")).setSkin(UISkins.BUTTON_BLUE), this::complete, false))
		        .setItems(username, password));
	}

	private void complete() {
		// If either input fails, complete returns without writing to loyalty or ending the
		// scenario.
		if (!CardValidator.valid(dialog.getItems())) {
			return;
		}

		// Both credentials are written before the scenario is completed.
		loyalty.setUsername(username.getResult());
		loyalty.setPassword(password.getResult());
		completeScenario(true);
	}

}
