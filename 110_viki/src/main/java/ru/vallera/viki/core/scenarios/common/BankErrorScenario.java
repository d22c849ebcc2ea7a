/*
 * Runs a bank error scenario: the static run method wraps the exception and both callbacks in
 * PrintErrorScenarioParams and executes this scenario with them.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface BankErrorScenario extends UIVoidResultScenario<PrintErrorScenarioParams> {
	static void run(Exception e, Runnable onRepeat, Runnable onCancel) {
		Scenario.execute(BankErrorScenario.class, new PrintErrorScenarioParams(e, onRepeat, onCancel));
	}
}
