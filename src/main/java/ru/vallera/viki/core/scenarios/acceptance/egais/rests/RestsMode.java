/*
 * Mode scenario that also handles refresh events and exposes its acts as a map from String keys to
 * EgaisRestsAct values.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests;

import java.util.Map;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.RefreshListener;

public interface RestsMode extends ModeScenario, RefreshListener {

	Map<String, EgaisRestsAct> getActs();
}
