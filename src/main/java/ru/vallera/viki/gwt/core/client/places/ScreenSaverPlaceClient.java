package ru.vallera.viki.gwt.core.client.places;

/**
 * What the browser sends to the screen saver (nothing beyond the core's screen saver events).
 */
public interface ScreenSaverPlaceClient {
}
