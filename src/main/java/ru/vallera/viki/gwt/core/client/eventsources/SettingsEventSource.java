package ru.vallera.viki.gwt.core.client.eventsources;

/**
 * What the settings screen sends to the browser.
 */
public interface SettingsEventSource extends EventSource {
}
