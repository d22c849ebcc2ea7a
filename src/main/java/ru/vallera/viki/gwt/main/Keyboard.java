package ru.vallera.viki.gwt.main;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.KeyboardEventSource;
import ru.vallera.viki.gwt.core.client.places.KeyboardClient;

/**
 * The on-screen keyboard.
 */
public interface Keyboard extends KeyboardManager, KeyboardClient, HasEventSourceClient<KeyboardEventSource> {
}
