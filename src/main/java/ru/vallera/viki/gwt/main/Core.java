package ru.vallera.viki.gwt.main;

import ru.vallera.viki.gwt.core.client.places.CoreClient;

/**
 * The core of the UI: screen saver, hardware button, keys and shutdown.
 */
public interface Core extends CoreManager, CoreClient {
}
