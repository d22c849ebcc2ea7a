/*
 * Shows a bank operation error with the exception message from the params, or "Unknown error" when
 * none is given, and offers repeat or cancel. Each choice runs its callback, if one was given,
 * then completes the scenario.
 */
package ru.vallera.viki.touch.scenarios.common;

import ru.vallera.viki.core.scenarios.common.BankErrorScenario;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenarioParams;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.main.UI;

/**
 * Сценарий: возникла ошибка пинпада
 */
public class BankErrorScenarioImpl implements BankErrorScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(PrintErrorScenarioParams params) {
		// показываем ошибку  пинпада
		handleError(params.getPrinterError().orElseGet(() -> new Exception("Unknown error")),
				params.getOnRepeat(), params.getOnCancelReceipt());
	}

	private void handleError(Exception e, Runnable onRepeat, Runnable onCancel) {
		dialogManager.showDialog(DialogsShifts.alertBankOperationError(e.getMessage(), () -> completeAndRun(onRepeat), () -> completeAndRun(onCancel)));
	}

	/**
	 * A null callback is skipped, so the scenario still completes.
	 */
	private void completeAndRun(Runnable action) {
		if (action != null) {
			action.run();
		}
		completeScenario();
	}

}
