package ru.vallera.viki.gwt.places.common;

import java.util.List;

import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.Manager;

/**
 * The slide-out main menu.
 */
public interface MenuManager extends Manager {

	void setMainMenuItems(List<MenuServerAction> items);

	void setOnHidden(Runnable onHidden);

	void setUserName(String userName);

	void showMenu();

	void hideMenu();

	/**
	 * The menu was hidden: runs the handler given to {@link #setOnHidden}.
	 */
	void fireHidden();
}
