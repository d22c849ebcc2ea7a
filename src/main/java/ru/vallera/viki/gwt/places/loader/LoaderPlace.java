package ru.vallera.viki.gwt.places.loader;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.LoaderEventSource;

/**
 * The loading screen.
 */
public interface LoaderPlace extends LoaderPlaceManager, HasEventSourceClient<LoaderEventSource> {
}
