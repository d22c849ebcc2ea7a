package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface PrintErrorScenario extends UIVoidResultScenario<PrintErrorScenarioParams> {
	/**
	 * @param onRepeat - сценарий который должен быть выполнен при нажатии на кнопку "повторить" или null, чтобы кнопка
	 *            не выводилась
	 * @param onCancel - сценарий который должен быть выполнен при нажатии на кнопку "отмена" или null, чтобы кнопка не
	 *            выводилась
	 */
	static void run(Exception e, Runnable onRepeat, Runnable onCancel) {
		// Runs under the PrintErrorScenario class key. BankErrorScenario builds the same params
		// type but under its own key.
		Scenario.execute(PrintErrorScenario.class, new PrintErrorScenarioParams(e, onRepeat, onCancel));
	}

	/**
	 * @param onRepeat - сценарий который должен быть выполнен при нажатии на кнопку "повторить" или null, чтобы кнопка
	 *            не выводилась
	 */
	static void run(Exception e, Runnable onRepeat) {
		// Cancel is passed as null, so only the repeat button can appear.
		run(e, onRepeat, null);
	}

	static void run(Exception e) {
		// Both callbacks are null, so the error is shown with neither button.
		run(e,null,null);
	}
}
