package ru.vallera.viki.gwt;

import ru.vallera.viki.gwt.main.GwtUIManager;

/**
 * Told once the cash has loaded and its UI manager is ready.
 */
public interface UILoadListener {

	void eventCashLoad(GwtUIManager gui);
}
