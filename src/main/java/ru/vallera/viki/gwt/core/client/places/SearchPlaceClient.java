package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.tasks.SearchTask;

/**
 * What the browser sends to the search screen.
 */
public interface SearchPlaceClient {

	SearchTask getSearchTask();

	void applyKey(char keycode);

	void applyBackspace();

	void onSelectId(String id);
}
