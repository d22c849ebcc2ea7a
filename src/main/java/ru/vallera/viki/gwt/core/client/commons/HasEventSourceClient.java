package ru.vallera.viki.gwt.core.client.commons;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.eventsources.EventSource;

/**
 * A UI part that sends to the browser through its event source, given once the part's service is
 * up.
 */
public interface HasEventSourceClient<T extends EventSource> {

	void setEventSource(T eventSource);

	/**
	 * Runs the consumer once the event source is given.
	 */
	void onEventSourceReady(Consumer<T> consumer);

	/**
	 * The event source; waits until it is given.
	 */
	T getEventSourceSync();
}
