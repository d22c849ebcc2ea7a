/*
 * Base for the task events: stores the task once at construction and returns it through
 * getEventTask, which subclasses' dispatch passes to handlers.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * GWT event carrying the task the server sent.
 */
public abstract class AbstractEvent<T, H extends EventHandler> extends GwtEvent<H> {

	private final T eventTask;

	protected AbstractEvent(T eventTask) {
		this.eventTask = eventTask;
	}

	public T getEventTask() {
		return eventTask;
	}
}
