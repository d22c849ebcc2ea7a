package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.viki.core.scenarios.purchase.products.WrapperUIScenario;

/**
 * Runs an action of a purchase mode (a scanned receipt or defer barcode) as a scenario of its own, so the
 * scenarios it starts have a parent on the stack; completes once the action returns.
 */
public class WrapperUIScenarioImpl implements WrapperUIScenario {

	@Override
	public void executeSynced(Runnable action) {
		try {
			action.run();
		} finally {
			completeScenario();
		}
	}
}
