/*
 * Header description for a scenario: the getters default to no title, no tools, no menu button and
 * no kebab actions. updateHead sends all four to the header manager. Implementers override the
 * getters. ModeScenario and UIScenario call updateHead when a scenario starts or resumes.
 */
package ru.vallera.viki.core.base;

import java.util.Collections;
import java.util.List;

import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.GwtUIManager;

public interface HeadableScenario {

	default String getHeaderTitle() {
		return null;
	}


	default List<HeaderTools> getHeaderTools() {
		return Collections.emptyList();
	}

	default HeaderMenuTools getHeaderMenuButton() {
		return null;
	}

	default List<MenuServerAction> getKebabActions() {
		return Collections.emptyList();
	}

	default void updateHead() {
		// The getters run inside the callback, so they give their values at the moment the header
		// manager is supplied, not when updateHead is called.
		UIManager.onUIReadyManager(GwtUIManager::getHeaderManager, headerManager -> {
			headerManager.setTitle(getHeaderTitle());
			headerManager.updateKebabActions(getKebabActions());
			headerManager.showHeaderTools(getHeaderTools());
			headerManager.updateMainMenuButton(getHeaderMenuButton());
		});
	}

}
