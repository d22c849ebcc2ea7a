package ru.vallera.viki.core.scenarios.purchase.products.restrictions;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface AlcoholTimeRestrictionInCheckScenario extends UIVoidParametersScenario<Boolean> {

	/**
	 * Runs the check; no answer counts as not allowed.
	 */
	default boolean isAllowToSale() {
		return run().orElse(false);
	}
}
