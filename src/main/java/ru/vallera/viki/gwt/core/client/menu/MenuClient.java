package ru.vallera.viki.gwt.core.client.menu;

/**
 * What the browser sends to the main menu.
 */
public interface MenuClient {

	void fireHidden();
}
