/*
 * Shows a single settings page on the recovery place: the grave digger turns the page entity into
 * what showWith receives, and the place is shown with it.
 */
package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.gwt.entities.GraveDigger;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.places.recovery.RecoveryPlace;

/**
 * The recovery screen: one settings page.
 */
class RecoveryPlaceImpl implements RecoveryPlace {

	private final GraveDigger graveDigger = new GraveDigger();

	@Override
	public String getPlaceName() {
		return "recovery";
	}

	@Override
	public void showSettingPage(SettingsPageEntity settingsPage) {
		graveDigger.entityBorned(settingsPage, this::showWith);
	}
}
