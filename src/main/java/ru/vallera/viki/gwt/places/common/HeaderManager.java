/*
 * Declares what the program sets on the header: the whole entity at once, or its title, tools,
 * main menu button and kebab menu actions, plus the handler of group selection.
 */
package ru.vallera.viki.gwt.places.common;

import java.util.List;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.entities.header.HeaderEntity;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.Manager;

/**
 * The header of the screen: title, tabs, tools and menu buttons.
 */
public interface HeaderManager extends Manager {

	void setHeaderEntity(HeaderEntity entity);

	HeaderEntity getHeaderEntity();

	void showHeaderTools(List<HeaderTools> tools);

	void updateMainMenuButton(HeaderMenuTools mainMenuButton);

	void updateKebabActions(List<MenuServerAction> kebabActions);

	void setTitle(String title);

	/**
	 * A single Consumer is passed; it receives the selected group as an Integer.
	 */
	void setGroupSelectedListeners(Consumer<Integer> groupSelectedListeners);
}
