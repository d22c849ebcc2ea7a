/*
 * RestsActEditScenario subtype that adds no members; SearchRestsEventListener is already
 * inherited, so listing it again changes nothing.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.charge_on;

import ru.vallera.viki.core.events.SearchRestsEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActEditScenario;

public interface RestsChargeOnEditScenario extends RestsActEditScenario, SearchRestsEventListener {
}
