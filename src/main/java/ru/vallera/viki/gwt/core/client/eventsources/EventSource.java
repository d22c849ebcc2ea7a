package ru.vallera.viki.gwt.core.client.eventsources;

/**
 * What a UI part sends to the browser (implemented by the part's RPC service).
 */
public interface EventSource {
}
