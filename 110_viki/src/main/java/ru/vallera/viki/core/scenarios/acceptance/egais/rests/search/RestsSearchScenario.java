/*
 * UI scenario that turns rests search parameters into a chosen SearchKey.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.search;

import ru.vallera.pos.egais.SearchKey;
import ru.vallera.viki.core.base.UIScenario;

public interface RestsSearchScenario extends UIScenario<SearchParams, SearchKey> {
}
