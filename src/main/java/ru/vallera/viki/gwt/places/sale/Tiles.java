package ru.vallera.viki.gwt.places.sale;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.TilesEventSource;
import ru.vallera.viki.gwt.core.client.places.TilesClient;

/**
 * The tiles of the sale screen.
 */
public interface Tiles extends TilesManager, TilesClient, HasEventSourceClient<TilesEventSource> {
}
