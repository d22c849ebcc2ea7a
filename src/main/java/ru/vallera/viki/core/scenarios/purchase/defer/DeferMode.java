/*
 * A ModeScenario that also listens for discount calculation and purchase events.
 */
package ru.vallera.viki.core.scenarios.purchase.defer;

import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.CalculateDiscountsListener;
import ru.vallera.viki.core.events.PurchaseListener;

public interface DeferMode extends ModeScenario, CalculateDiscountsListener, PurchaseListener {

	/**
	 * Sets which ModeScenario this mode hands back to.
	 */
	void setReturnMode(ModeScenario returnMode);
}
