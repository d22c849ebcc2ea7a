package ru.vallera.viki.gwt.core.client.eventsources;

/**
 * What the loading screen sends to the browser.
 */
public interface LoaderEventSource extends EventSource {
}
