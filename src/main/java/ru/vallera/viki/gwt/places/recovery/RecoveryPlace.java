package ru.vallera.viki.gwt.places.recovery;

import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.places.DefaultPlaceManager;

/**
 * Screen shown when the cash must be recovered before work: one settings page.
 */
public interface RecoveryPlace extends DefaultPlaceManager {

	void showSettingPage(SettingsPageEntity settingsPage);
}
