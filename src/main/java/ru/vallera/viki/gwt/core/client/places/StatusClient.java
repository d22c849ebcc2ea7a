package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;

/**
 * What the browser asks the status bar.
 */
public interface StatusClient {

	StatusTask getStatusTask();
}
