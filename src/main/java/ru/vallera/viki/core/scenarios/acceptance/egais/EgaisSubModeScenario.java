package ru.vallera.viki.core.scenarios.acceptance.egais;

import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.viki.core.base.SubModeScenario;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.RefreshListener;
import ru.vallera.viki.core.events.UserEventListener;

/**
 * Base for sub-mode scenarios whose parent mode is EgaisMode.
 */
public interface EgaisSubModeScenario extends UIScenario<EgaisWayBill, EgaisScenarioResult>, RefreshListener, UserEventListener, IdleEventListener, SubModeScenario<EgaisMode> {

	@Override
	default Class<EgaisMode> getParentModeScenario() {
		return EgaisMode.class;
	}

	/**
	 * A refresh ends the scenario with the REFRESH result rather than being handled in place.
	 */
	@Override
	default void onRefresh() {
		completeScenario(EgaisScenarioResult.REFRESH);
	}
}
