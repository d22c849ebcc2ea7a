/*
 * Asks for free text in a keyboard dialog, prefilled with the parameter's initial text and checked
 * by its validator. It completes with the entered string, or with a void result on cancel.
 */
package ru.vallera.viki.touch.scenarios.common.input;

import ru.vallera.viki.core.scenarios.common.input.InputStringParam;
import ru.vallera.viki.core.scenarios.common.input.InputStringScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.main.UI;

public class InputStringScenarioImpl implements InputStringScenario {

	@UI
	DialogManager dialogManager;

	@Override
	public void init() {}

	@Override
	public void executeSynced(InputStringParam parameter) {
		// The change listener is a no-op; only the completed input is used.
		KeyboardAccumulator accumulator = new KeyboardAccumulator(s->{}, this::onInputComplete);
		InputDialogEntity entity = DialogsSettings.getBaseSettingsDialog(
				parameter.getPlaceHolder(), parameter.getInitText(), accumulator, parameter.getValidator(), 
				this::completeScenarioVoidResult);
		// Any open dialog is closed first so this input dialog replaces it, shown with the
		// parameter's keyboard task.
		dialogManager.closeDialog();
		dialogManager.showInputDialog(entity, parameter.getKeyboardTask());
	}

	private void onInputComplete(String stringValue) {
		// The entered string is passed through unchanged.
		completeScenario(stringValue);
	}
}
