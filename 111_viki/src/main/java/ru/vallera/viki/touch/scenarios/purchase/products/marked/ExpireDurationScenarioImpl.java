package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputNumberScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ExpireDurationScenario;
import ru.vallera.viki.lang.V;

/**
 * Asks the cashier how many hours an opened tare keeps; no result when the input is cancelled.
 */
public class ExpireDurationScenarioImpl implements ExpireDurationScenario {

	@Use private InputNumberScenario inputNumberScenario;

	@Override
	public void executeSynced() {
		completeScenario(inputNumberScenario.runWith(new InputNumberParameter(V.L("Purchase.OpenTare.ExpireDuration"), 1, Integer.MAX_VALUE))
				.map(Long::intValue)
				.orElse(null));
	}
}
