package ru.vallera.viki.gwt.eventbus;

import ru.vallera.viki.gwt.main.GwtUIManager;

/**
 * Told once the browser has opened the UI.
 */
public interface UIReadyListener {
	void onUIReady(GwtUIManager manager);
}
