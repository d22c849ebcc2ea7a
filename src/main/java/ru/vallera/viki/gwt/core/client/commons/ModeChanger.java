package ru.vallera.viki.gwt.core.client.commons;

import ru.vallera.viki.gwt.core.client.eventsources.CoreEventSource;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;

/**
 * Switches the browser to another place, or gives it a task in the current one.
 */
public interface ModeChanger extends CoreEventSource {
	void doChangeMode(String place);

	void doChangeMode(String place, TaskWithGwtEvent task);

	void send(TaskWithGwtEvent task);
}
