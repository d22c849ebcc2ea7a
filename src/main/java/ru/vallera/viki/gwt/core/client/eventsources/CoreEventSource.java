package ru.vallera.viki.gwt.core.client.eventsources;

/**
 * What the core of the UI sends to the browser (place changes and tasks).
 */
public interface CoreEventSource extends EventSource {
}
