package ru.vallera.viki.gwt.places.settings;

import ru.vallera.viki.gwt.entities.settings.SettingsMainPageEntity;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * The settings screen: the main page and the pages opened from it.
 */
public interface SettingsPlaceManager extends DefaultPlaceManager {

	void showMainPage(SettingsMainPageEntity settingsMainPageEntity);

	void showSettingPage(SettingsPageEntity settingsPage);
}
