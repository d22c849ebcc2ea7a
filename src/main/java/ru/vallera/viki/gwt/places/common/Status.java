package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.StatusEventSource;
import ru.vallera.viki.gwt.core.client.places.StatusClient;

/**
 * The status bar.
 */
public interface Status extends StatusManager, StatusClient, HasEventSourceClient<StatusEventSource> {
}
