/*
 * Search handler for rests of the listener's own type that chains two scenarios: the first picks a
 * search key, the second finds a product by that key's alcCode and form2, and the product found
 * goes to onFindProductByRests.
 */
package ru.vallera.viki.core.events;

import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.RestsSearchScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchParams;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchProductParam;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchProductScenario;

public interface SearchRestsEventListener extends SearchEventListener {
	RestsType getRestsType();

	void onFindProductByRests(SearchProductResultItem searchItem);

	@Override
	default void onSearch() {
		// If either step yields nothing, the chain stops and no callback fires.
		Scenario.execute(RestsSearchScenario.class, new SearchParams(getRestsType()))
				.flatMap(item -> Scenario.execute(SearchProductScenario.class, new SearchProductParam(getRestsType(), item.getAlcCode(), item.getForm2())))
				.ifPresent(this::onFindProductByRests);
	}
}
