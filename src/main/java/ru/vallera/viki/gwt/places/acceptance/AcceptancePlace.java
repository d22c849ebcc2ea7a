package ru.vallera.viki.gwt.places.acceptance;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.AcceptanceEventSource;
import ru.vallera.viki.gwt.core.client.places.AcceptancePlaceClient;

/**
 * The documents screen.
 */
public interface AcceptancePlace extends AcceptancePlaceManager, AcceptancePlaceClient, HasEventSourceClient<AcceptanceEventSource> {
}
