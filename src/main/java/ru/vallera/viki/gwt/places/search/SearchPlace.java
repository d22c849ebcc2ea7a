package ru.vallera.viki.gwt.places.search;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.SearchEventSource;
import ru.vallera.viki.gwt.core.client.places.SearchPlaceClient;

/**
 * The search screen.
 */
public interface SearchPlace extends SearchPlaceManager, SearchPlaceClient, HasEventSourceClient<SearchEventSource> {
}
