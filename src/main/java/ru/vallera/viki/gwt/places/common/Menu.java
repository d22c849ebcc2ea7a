package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.menu.MenuClient;

/**
 * The main menu.
 */
public interface Menu extends MenuManager, MenuClient {
}
