/*
 * Shows a settings page with two numeric items, the connection timeout and the socket timeout of
 * EgaisSettings. Each item is bounded to 1..600 and writes back to the settings when edited. The
 * header shows the page title from getHeaderTitle and a backward button.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.utm;

import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmNetworkSettingsScenario;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.settings.MinMaxNumberSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

/**
 * Timeouts (in seconds) of the connection to the UTM, which the EGAIS bridge reads for each request.
 */
public class UtmNetworkSettingsScenarioImpl implements UtmNetworkSettingsScenario, CommonSettingsScenario {

	/**
	 * Loaded once when the scenario object is created; both items read and write this same object.
	 */
	private final EgaisSettings settings = SettingsManager.getSettings(EgaisSettings.class);

	@UI
	private SettingsPlaceManager settingsPlaceManager;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Egais.Timeouts.Title");
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.BACKWARD;
	}

	@Override
	public void executeSynced() {
		// The item keeps its value as text, and the setter parses it back with Integer.parseInt,
		// so an entry of "30" is stored as 30, within the 1 to 600 bounds the item is given.
		MinMaxNumberSettingsItem connectionTimeout = new MinMaxNumberSettingsItem(V.L("Settings.Egais.Timeouts.Connection"),
				String.valueOf(settings.getConnectionTimeout()), 1, 600, value -> settings.setConnectionTimeout(Integer.parseInt(value)));
		MinMaxNumberSettingsItem socketTimeout = new MinMaxNumberSettingsItem(V.L("Settings.Egais.Timeouts.Socket"),
				String.valueOf(settings.getSocketTimeout()), 1, 600, value -> settings.setSocketTimeout(Integer.parseInt(value)));
		settingsPlaceManager.showSettingPage(new SettingsPageEntity(connectionTimeout, socketTimeout));
	}
}
