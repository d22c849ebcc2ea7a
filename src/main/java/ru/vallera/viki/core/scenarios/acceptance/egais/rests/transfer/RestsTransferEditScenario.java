/*
 * RestsActEditScenario subtype that adds no members; SearchRestsEventListener is already
 * inherited, so listing it again changes nothing.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.transfer;

import ru.vallera.viki.core.events.SearchRestsEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActEditScenario;

public interface RestsTransferEditScenario extends RestsActEditScenario, SearchRestsEventListener {
}
