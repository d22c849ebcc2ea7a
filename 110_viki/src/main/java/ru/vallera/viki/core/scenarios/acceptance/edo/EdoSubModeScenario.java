/*
 * EDO acceptance sub-mode contract: a UI scenario over an EDO waybill that produces an
 * EgaisScenarioResult and always reports EdoMode as its parent.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

import ru.vallera.viki.core.base.SubModeScenario;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.core.events.UserEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.cynelin.edo.EdoWayBill;

public interface EdoSubModeScenario extends UIScenario<EdoWayBill, EgaisScenarioResult>, RefreshListener, UserEventListener, IdleEventListener, SubModeScenario<EdoMode> {

	@Override
	default Class<EdoMode> getParentModeScenario() {
		return EdoMode.class;
	}

	/**
	 * A refresh completes the scenario with the REFRESH result rather than being handled inside
	 * the sub-mode.
	 */
	@Override
	default void onRefresh() {
		completeScenario(EgaisScenarioResult.REFRESH);
	}
}
