package ru.vallera.viki.gwt.core.client.tasks.gwtevents.proxyevents;

import com.google.gwt.event.shared.EventHandler;

import ru.vallera.viki.gwt.core.client.tasks.gwtevents.AbstractEvent;

/**
 * Event of a task that a view keeps and hands on (proxy) to its parts.
 */
public abstract class GwtProxyEvent<T, H extends EventHandler> extends AbstractEvent<T, H> {

	protected GwtProxyEvent(T eventTask) {
		super(eventTask);
	}
}
