/*
 * Shows the Ethernet settings page. A fresh NetworkSettingsModel is built on every execution, so
 * the page reflects the current IP parameters. When no Ethernet link is detected, a page holding
 * only a not-linked message is shown instead.
 */
package ru.vallera.viki.touch.scenarios.settings.network;

import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.network.EthernetNetworkSettingsScenario;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.VikiLang;

public class EthernetNetworkSettingsScenarioImpl implements EthernetNetworkSettingsScenario, CommonSettingsScenario {
    @UI
    private SettingsPlaceManager settingsManager;

    @Override
    public void executeSynced() {
        // The model is created before the link check, so its constructor reads the native network
        // state even when no link is present.
        NetworkSettingsModel model = new NetworkSettingsModel();
        SettingsPageEntity page;
        if (model.isEthernetLinked()) {
            page = model.getSettingsPage();
        } else {
            page = new SettingsPageEntity(VikiLang.getString("Settings.Network.NotLinked"));
        }
        settingsManager.showSettingPage(page);
    }

    @Override
    public String getHeaderTitle() {
        return VikiLang.getString("Settings.Ethernet");
    }
}
