package ru.vallera.viki.gwt.places.shift;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.ShiftsEventSource;
import ru.vallera.viki.gwt.core.client.places.ShiftsPlaceClient;

/**
 * The shift screen.
 */
public interface ShiftsPlace extends ShiftsPlaceManager, ShiftsPlaceClient, HasEventSourceClient<ShiftsEventSource> {
}
