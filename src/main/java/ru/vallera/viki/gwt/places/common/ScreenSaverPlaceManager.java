/*
 * A place that can also be told to stop the screen saver.
 */
package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * The screen saver.
 */
public interface ScreenSaverPlaceManager extends DefaultPlaceManager {

	void stopScreenSaver();
}
