/*
 * Shows the fiscal printer's Wi-Fi connection details as a read-only settings page, with a
 * floating button that starts the Wi-Fi printer search scenario. The printer reference arrives
 * through the bundle callback registered in init, so executeSynced depends on that callback having
 * fired before it queries the status. A spinner stays up while the status is queried and the page
 * is built, and it is hidden only after the page has been handed to the settings manager.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.WiFiStatus;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktWiFiSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.SearchWiFiPrinterScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

public class KktWiFiSettingsScenarioImpl implements KktWiFiSettingsScenario, CommonSettingsScenario {

	/**
	 * Assigned only by the callback in init, so it stays null until a FiscalPrinter bean becomes
	 * available.
	 */
	private FiscalPrinter fp;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;
	@Use
	private SearchWiFiPrinterScenario searchWiFiPrinterScenario;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> fp = printer);
	}

	@Override
	public void executeSynced() {
		dialogManager.showSpinner(V.L("Common.WaitPlease"));

		WiFiStatus wifiStatus = fp.getWiFiStatus();
		SettingsPageEntity page = new SettingsPageEntity();

		// A null status does not abort the page: it is shown with no detail rows and only the
		// search button.
		if (wifiStatus != null) {
			page.addItem(
					new BaseSettingsItem(V.L("Settings.Printer.Name"), wifiStatus.getOwnName()),
					new BaseSettingsItem(V.L("Settings.Printer.OwnIP"), wifiStatus.getOwnIp()),
					new BaseSettingsItem(V.L("Settings.Printer.MAC"), wifiStatus.getMac()),
					new BaseSettingsItem(V.L("Settings.Printer.NetworkName"), wifiStatus.getNetworkName()),
					new BaseSettingsItem(V.L("Settings.Printer.NetworkIP"), wifiStatus.getNetworkIp())
			);
		}

		// The search action is attached whichever branch ran above, so the page always offers a
		// way to start a printer search, even when no status was returned.
		page.setFabAction(new DialogServerAction(
				new DialogActionInfo(ExtendedIconType.PRINTER_SEARCH.getChar()).setSkin(ButtonSkin.getChangePrinterSkin()),
				searchWiFiPrinterScenario::run
		));
		settingsManager.showSettingPage(page);
		dialogManager.hideSpinner();
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Printer.ConnectionParameters");
	}
}
