/*
 * RestsActEditScenario subtype that adds no members; SearchRestsEventListener is already
 * inherited, so naming it again has no effect.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.return_to_shipper;

import ru.vallera.viki.core.events.SearchRestsEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActEditScenario;

public interface InvoiceEditScenario extends RestsActEditScenario, SearchRestsEventListener {
}
