package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;

/**
 * What the search screen sends to the browser.
 */
public interface SearchEventSource extends EventSource {

	void updateSearchResult(UpdateSearchResultTask task);
}
