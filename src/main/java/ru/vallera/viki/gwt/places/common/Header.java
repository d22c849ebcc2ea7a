package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.HeaderEventSource;
import ru.vallera.viki.gwt.core.client.places.HeaderClient;

/**
 * The header of the screen.
 */
public interface Header extends HeaderManager, HeaderClient, HasEventSourceClient<HeaderEventSource> {
}
