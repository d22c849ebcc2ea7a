/*
 * Builds and shows the Kabinet settings page. executeSynced builds a new page each time and
 * renders it. showPage switches the connection item between connect and disconnect text and shows
 * or hides the goods group by hub registration state. Toggles write straight into ServerSettings
 * through method references. Visibility of the default-tax rows follows the search and
 * use-default-tax toggles through bound properties. The connection item runs
 * ConnectToKabinetScenario and then calls showPage again, so the page reflects any change in
 * registration.
 */
package ru.vallera.viki.touch.scenarios.settings.viki_server;

import java.sql.SQLException;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.reports.SaleReportScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenarioParameter;
import ru.vallera.viki.core.scenarios.settings.viki_server.ConnectToKabinetScenario;
import ru.vallera.viki.core.scenarios.settings.viki_server.KabinetSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;

public class KabinetSettingsScenarioImpl implements KabinetSettingsScenario, CommonSettingsScenario {

	/**
	 * Its title and description start empty and are filled by showPage from the registration
	 * state.
	 */
	private RunnableSettingsItem serverConnection;
	private SettingsPageEntity page;
	private HubServerBridge hubServer;
	private CatalogService catalogService;
	private FiscalPrinter fp;

	@UI
	private SettingsPlaceManager settingsManager;
	@UI
	private DialogManager dialogManager;
	@Use
	private SaleReportScenario saleReport;
	@Use
	private ConnectToKabinetScenario connectToServer;
	@Use
	private SelectTaxScenario selectTax;

	private ServerSettings serverSettings;
	private ToggleSettingsItem useDefaultTax;
	private RunnableSettingsItem defaultTax;
	private SettingsGroupItem kabinetGroup;
	private SettingsGroupItem defaultTaxGroup;
	private SettingsGroupItem kabinetGoodsGroup;

	@Override
	public void init() {
		// Beans are assigned through availability callbacks, so showPage relies on hubServer and
		// fp having arrived before the page is shown.
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, server -> hubServer = server);
		VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalogService = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void executeSynced() {
		createPage();
		showPage();
	}

	private void createPage() {
		serverSettings = SettingsManager.getSettings(ServerSettings.class);
		// Created with an empty title; showPage sets the real connect or disconnect text before
		// the page is displayed.
		serverConnection = new RunnableSettingsItem("", this::connect);
		ToggleSettingsItem kabinetSearch = new ToggleSettingsItem(V.L("Settings.Kabinet.Search"),
				serverSettings::setKabinetSearchEnabled,
				serverSettings.isKabinetSearchEnabled());

		useDefaultTax = new ToggleSettingsItem(V.L("Settings.Kabinet.Search.UseDefaultTax"),
				this::setUseDefaultTax,
				serverSettings.isUseDefaultTax());

		defaultTax = new RunnableSettingsItem(V.L("Settings.Kabinet.Search.DefaultTax"),
				serverSettings.getDefaultTax().getDescription(),
				() -> onDefaultTaxEdit(serverSettings.getDefaultTax()));

		// The default tax row is shown or hidden along with the use-default-tax toggle.
		defaultTax.visibleProperty().bind(useDefaultTax.onChangeProperty());

		// Both product actions first open a confirmation dialog; the cancel callback only closes
		// the dialog, and the confirm callback runs the action.
		RunnableSettingsItem reloadProducts = new RunnableSettingsItem(V.L("Settings.Kabinet.ReloadProducts"),
				() -> dialogManager.showDialog(DialogsSettings.getActionProductsDialog(
						V.L("Settings.Kabinet.ReloadProducts") + "?",
						DialogStyle.WARNING,
						dialogManager::closeDialog,
						this::reloadProducts)));

		RunnableSettingsItem deleteProducts = new RunnableSettingsItem(V.L("Settings.Kabinet.DeleteProducts"),
				() -> dialogManager.showDialog(DialogsSettings.getActionProductsDialog(
						V.L("Settings.Kabinet.DeleteProducts") + "?",
						DialogStyle.ALERT,
						dialogManager::closeDialog,
						this::deleteProducts)));

		defaultTaxGroup = new SettingsGroupItem("",useDefaultTax, defaultTax);
		defaultTaxGroup.setAdditionalStyle("-column -hide-border");
		// The whole default-tax group appears only while Kabinet search is turned on.
		defaultTaxGroup.visibleProperty().bind(kabinetSearch.onChangeProperty());

		RunnableSettingsItem salesExport = new RunnableSettingsItem(V.L("Shifts.LoadSaleReport"), () -> saleReport.runWith(ReportType.SALES));
		RunnableSettingsItem ordersExport = new RunnableSettingsItem(V.L("Shifts.LoadOrderReport"), () -> saleReport.runWith(ReportType.ORDERS));

		// kabinetGroup and kabinetGoodsGroup are assigned inline so showPage can later change
		// their description and visibility.
		page = new SettingsPageEntity(
						new SettingsPageInfo(),
						kabinetGroup = new SettingsGroupItem("", serverConnection),
						kabinetGoodsGroup = new SettingsGroupItem(V.L("Settings.Kabinet.Work"), kabinetSearch, reloadProducts, defaultTaxGroup),
						new SettingsGroupItem(V.L("Settings.Kabinet.Goods"), deleteProducts, salesExport, ordersExport));
	}

	/**
	 * showPage is called after connectToServer.run returns, so the title, owner and goods group
	 * are redrawn for the new registration state.
	 */
	private void connect() {
		connectToServer.run();
		showPage();
	}

	/**
	 * The select-tax scenario gets serverSettings::setDefaultTax as its setter. An empty result
	 * switches the use-default-tax toggle back off, so the toggle is never left on without a
	 * chosen tax.
	 */
	private void onDefaultTaxEdit(Tax tax) {
		Tax selectedTax = selectTax.runWith(new SelectTaxScenarioParameter(tax, V.L("Settings.Kabinet.Search.DefaultTax"), serverSettings::setDefaultTax))
				.orElse(null);
		if(selectedTax != null) {
			defaultTax.setDescription(selectedTax.getDescription());
		} else {
			useDefaultTax.set(false);
		}
	}

	private void setUseDefaultTax(boolean value) {
		// The old tax description is cleared whichever way the toggle moves.
		defaultTax.setDescription(null);
		serverSettings.setUseDefaultTax(value);
		// Turning the option on opens the tax picker at once with no preselected tax. Turning it
		// off also clears the stored default tax.
		if(value) {
			onDefaultTaxEdit(null);
		} else {
			serverSettings.setDefaultTax(null);
		}
	}

	private void deleteProducts() {
		try {
			dialogManager.showSpinner(V.L("Settings.Kabinet.DeletingProducts"));
			catalogService.deleteAllProducts();
			dialogManager.showDialog(DialogsCommons.simpleSuccessfulDialog(V.L("Settings.Kabinet.ProductsDeleted"),
					null, dialogManager::closeDialog));
		} catch (SQLException e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Settings.Kabinet.DeletingProducts.Error"),
					e.getMessage(), dialogManager::closeDialog));
		}
	}

	private void reloadProducts() {
		try {
			dialogManager.showSpinner(V.L("Settings.Kabinet.Request.Progress"));
			hubServer.reloadProducts();
			dialogManager.showDialog(DialogsCommons.simpleSuccessfulDialog(V.L("Settings.Kabinet.Request.Successful"),
					V.L("Settings.Kabinet.ReloadProducts.Success"), dialogManager::closeDialog));
		} catch (HubServerException e) {
			// The error text comes from the exception's result object rather than from the
			// exception message.
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Settings.Kabinet.Request.Error"),
					e.getResult().getMessage(), dialogManager::closeDialog));
		}
	}

	/**
	 * The registered branch clears the page and group hints and shows the owner. Enabling the
	 * default-tax group depends on the fiscal printer license state, whose forbidden text becomes
	 * the group description. The unregistered branch puts the hub host into both hints and hides
	 * the goods group.
	 */
	private void showPage() {
		if (hubServer.isRegistered()) {
			LicenseState licenseState = fp.getLicenseState(8);
			page.getInfo().setDescription("");
			serverConnection.setTitle(V.L("Settings.Kabinet.Disconnect"));
			serverConnection.setDescription(serverSettings.getOwner());
			kabinetGroup.setDescription("");
			showKabinetSettings(true);
			defaultTaxGroup.setEnabled(licenseState.isActive()).setDescription(licenseState.getForbiddenText());
		} else {
			serverConnection.setTitle(V.L("Settings.Kabinet.Connect"));
			serverConnection.setDescription(V.L("Settings.Kabinet.Registration.GetPin", serverSettings.getHubHost()));
			kabinetGroup.setDescription(V.L("Settings.Kabinet.Registration.Hint", serverSettings.getHubHost()));
			showKabinetSettings(false);
		}
		settingsManager.showSettingPage(page);
	}

	private void showKabinetSettings(boolean show){
		kabinetGoodsGroup.setVisible(show);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Kabinet");
	}

	@Override
	public void onFinishEvent() {
		completeScenarioVoidResult();
	}
}
