package ru.vallera.viki.gwt.ui;

import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.places.common.ScreenSaverPlace;

/**
 * The screen saver: stopping it fires the core's hide-screensaver handler.
 */
class ScreenSaverPlaceImpl implements ScreenSaverPlace {

	@Override
	public String getPlaceName() {
		return "screensaver";
	}

	@Override
	public void stopScreenSaver() {
		RegistratorImpl.getClientInstance().onUIClientReady(ui -> ui.getCoreClient().fireHideScreensaver());
	}
}
