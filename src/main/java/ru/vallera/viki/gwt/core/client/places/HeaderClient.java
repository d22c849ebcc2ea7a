package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;

/**
 * What the browser sends to the header.
 */
public interface HeaderClient {

	HeaderTask getHeaderTask();

	void fireWidgetIsReady();

	void fireGroupSelected(Integer groupId);
}
