package ru.vallera.viki.gwt.places.settings;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.SettingsEventSource;

/**
 * The settings screen.
 */
public interface SettingsPlace extends SettingsPlaceManager, HasEventSourceClient<SettingsEventSource> {
}
