/*
 * Shows settings pages by handing the main page and each setting page to a GraveDigger, with
 * showWith as the callback; the place reports its name as "settings".
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.gwt.core.client.eventsources.SettingsEventSource;
import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.settings.SettingsMainPageEntity;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.places.settings.SettingsPlace;

class SettingsPlaceImpl extends HasEventSourceClientImpl<SettingsEventSource> implements SettingsPlace {

	/**
	 * One instance serves both kinds of page for the life of this place.
	 */
	private GraveDigger graveDigger = new GraveDigger();

	@Override
	public String getPlaceName() {
		return "settings";
	}

	@Override
	public void showMainPage(SettingsMainPageEntity settingsMainPageEntity) {
		graveDigger.entityBorned(settingsMainPageEntity, this::showWith);
	}

	@Override
	public void showSettingPage(SettingsPageEntity settingsPage) {
		graveDigger.entityBorned(settingsPage, this::showWith);
	}

}
