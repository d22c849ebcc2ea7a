/*
 * Serves the search screen. The overrides read the current SearchTask and pass key, backspace and
 * item selection input to the search client through getClientSync(). updateSearchResult pushes
 * result tasks out through sendEvent.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.SearchEventSource;
import ru.vallera.viki.gwt.core.client.places.SearchPlaceClient;
import ru.vallera.viki.gwt.core.client.tasks.SearchTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.server.rpc.SearchService;

public class SearchServiceImpl extends EventSourceService<SearchPlaceClient, SearchEventSource> implements SearchService, SearchEventSource {

	public SearchServiceImpl() {
		super(GwtUIClient::getSearchPlaceClient);
	}

	@Override
	protected SearchEventSource getInvoker() {
		return this;
	}

	@Override
	public SearchTask getSearchTask() {
		// Returns whatever task the client holds at the time of the call; nothing is built or
		// stored here.
		return getClientSync().getSearchTask();
	}

	@Override
	public void applyKey(final char keycode) {
		getClientSync().applyKey(keycode);
	}

	@Override
	public void applyBackspace() {
		getClientSync().applyBackspace();
	}

	@Override
	public void fireSelectItem(final String id) {
		// Maps the service's fireSelectItem onto the client's onSelectId with the id unchanged.
		getClientSync().onSelectId(id);
	}

	public void updateSearchResult(final UpdateSearchResultTask event) {
		sendEvent(event);
	}
}
