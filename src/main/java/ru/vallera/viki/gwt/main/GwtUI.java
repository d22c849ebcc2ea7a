package ru.vallera.viki.gwt.main;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;

/**
 * The whole UI: the managers the program drives and the clients the browser services call.
 */
public interface GwtUI extends GwtUIManager, GwtUIClient {
}
