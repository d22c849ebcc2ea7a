package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.tasks.header.MainMenuTask;

/**
 * What the header sends to the browser.
 */
public interface HeaderEventSource extends EventSource {

	void updateKebabMenu(MainMenuTask task);
}
