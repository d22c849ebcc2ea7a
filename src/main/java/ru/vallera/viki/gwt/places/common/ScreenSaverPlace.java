package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.places.ScreenSaverPlaceClient;

/**
 * The screen saver.
 */
public interface ScreenSaverPlace extends ScreenSaverPlaceManager, ScreenSaverPlaceClient {
}
