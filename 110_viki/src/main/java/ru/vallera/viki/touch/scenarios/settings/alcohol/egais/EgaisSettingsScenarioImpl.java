/*
 * Builds and shows the EGAIS settings page, whose toggles write straight into the EGAIS and
 * alcohol settings objects. Item visibility is bound to the acceptance and sale-registration
 * toggles, and fiscal printer license states decide which items are enabled. executeSynced builds
 * the page once and then refreshes it. onResume refreshes it again after a sub-scenario returns.
 * onFinishEvent checks UTM and requisites configuration before completing and offers to open the
 * matching settings scenario.
 */
package ru.vallera.viki.touch.scenarios.settings.alcohol.egais;

import java.time.LocalDate;
import java.time.Month;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.AlcoholSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.egais.EgaisSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.utm.UtmStatusCheckScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenarioParameter;
import ru.vallera.viki.core.scenarios.settings.shop.ShopInfoScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.CheckEgaisDaemon;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.utils.time.Now;

public class EgaisSettingsScenarioImpl implements EgaisSettingsScenario, CommonSettingsScenario {

	/**
	 * Fetched once at construction; the toggles write through these objects' setters as soon as
	 * they change.
	 */
	private final EgaisSettings egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
	private final AlcoholSettings alcoholSettings = SettingsManager.getSettings(AlcoholSettings.class);

	/**
	 * The three bridges are assigned by callbacks registered in init once the beans become
	 * available.
	 */
	private HubServerBridge hub;
	private EgaisBridge egais;
	private FiscalPrinter fp;

	/**
	 * The page and the item fields below are created together in createPage; refreshPage uses
	 * them, so it works only after the page exists.
	 */
	private SettingsPageEntity page;
	private RunnableSettingsItem defaultTax;
	private ToggleSettingsItem controlMRP;

	@Use private ShopInfoScenario requisites;
	@Use private UtmSettingsScenario utmSettingsScenario;
	@Use private UtmStatusCheckScenario utmStatusCheckScenario;
	@Use private SelectTaxScenario selectTaxScenario;
	@UI private SettingsPlaceManager settingsPlaceManager;
	@UI private DialogManager dialogManager;

	private ToggleSettingsItem useAcceptance;

	private ToggleSettingsItem scanBarcode;
	private ToggleSettingsItem alertWaybills;

	@Override
	public String getHeaderTitle() {
		return V.L("Common.Egais");
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, it -> egais = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	private void changeDefaultTax() {
		// The current tax is preselected, and the callback saves the choice and updates the item
		// text without rebuilding the page.
		selectTaxScenario.runWith(new SelectTaxScenarioParameter(egaisSettings.getDefaultTax(), V.L("Settings.Egais.DefaultTax.Header"),
				tax -> {
					egaisSettings.setDefaultTax(tax);
					defaultTax.setDescription(tax.getDescription());
				}));
	}

	@Override
	public void executeSynced() {
		// Created only on the first call and reused afterwards, so the items and their bindings
		// persist between visits.
		if (page == null) {
			page = createPage();
		}
		refreshPage();
		settingsPlaceManager.showSettingPage(page);
	}

	private void refreshPage() {
		// Re-reads the stored values so the page matches the settings objects on every show or
		// resume.
		defaultTax.setDescription(egaisSettings.getDefaultTax().getDescription());
		controlMRP.set(egaisSettings.isRequestMRP());

		// The MRP toggle can be used only while this license is active; the license's forbidden
		// text is shown as the item description.
		LicenseState licenseState = fp.getLicenseState(9);
		controlMRP.setEnabled(licenseState.isActive())
				.setDescription(licenseState.getForbiddenText());

		// From a fixed date onward a second license gates the acceptance items; before that date
		// they keep the enabled state they already have.
		if (Now.localDate().compareTo(LocalDate.of(2020, Month.JULY, 1)) >= 0) {
			licenseState = fp.getLicenseState(10);
			useAcceptance.setEnabled(licenseState.isActive())
					.setDescription(licenseState.getForbiddenText());
			scanBarcode.setEnabled(licenseState.isActive())
					.setDescription(licenseState.getForbiddenText());
			// Waybill alerts are updated only while enabled, so once the license check in
			// createPage disables them, refreshPage never enables them again.
			if (alertWaybills.isEnabled()) {
				alertWaybills.setEnabled(licenseState.isActive())
						.setDescription(licenseState.getForbiddenText());
			}
		}
	}

	private SettingsPageEntity createPage() {
		useAcceptance = new ToggleSettingsItem(V.L("Settings.Egais.UseAcceptance"),
				egaisSettings::setUseAcceptance, egaisSettings.isUseAcceptance());

		scanBarcode = new ToggleSettingsItem(V.L("Settings.Egais.ScanBarcodeOnAccept"),
				egaisSettings::setScanBarcodesOnAccept, egaisSettings.isScanBarcodesOnAccept());
		// The barcode toggle is shown only while acceptance is switched on; the default tax item
		// and waybill alerts are bound the same way.
		scanBarcode.visibleProperty().bind(useAcceptance.onChangeProperty());

		ToggleSettingsItem useExciseSale = new ToggleSettingsItem(V.L("Settings.Egais.UseSaleRegistration"),
				egaisSettings::setUseSaleRegistration, egaisSettings.isUseSaleRegistration());

		ToggleSettingsItem useTareOpening = new ToggleSettingsItem(V.L("Settings.Egais.UseTareOpening"),
				egaisSettings::setUseTareOpening, egaisSettings.isUseTareOpening());

		defaultTax = new RunnableSettingsItem(V.L("Settings.Egais.DefaultTax"),
				egaisSettings.getDefaultTax().getDescription(), this::changeDefaultTax);
		defaultTax.visibleProperty().bind(useAcceptance.onChangeProperty());

		ToggleSettingsItem validateAge = new ToggleSettingsItem(V.L("Settings.Egais.ValidateAge"),
				alcoholSettings::setValidateAge, alcoholSettings.isValidateAge());
		validateAge.visibleProperty().bind(useExciseSale.onChangeProperty());

		ToggleSettingsItem validateTime = new ToggleSettingsItem(V.L("Settings.Egais.ValidateTime"),
				alcoholSettings::setValidateTime, alcoholSettings.isValidateTime());
		validateTime.visibleProperty().bind(useExciseSale.onChangeProperty());

		ToggleSettingsItem printSlip = new ToggleSettingsItem(V.L("Settings.Egais.PrintSlip"),
				alcoholSettings::setPrintSlip, alcoholSettings.isPrintSlip());
		printSlip.visibleProperty().bind(useExciseSale.onChangeProperty());

		// Uses a local setter because switching it on also offers to request MRP tables.
		controlMRP = new ToggleSettingsItem(V.L("Settings.Egais.ControlMRP"), this::setRequestMRP, egaisSettings.isRequestMRP());

		ToggleSettingsItem validateExciseInCheck = new ToggleSettingsItem(V.L("Settings.Egais.ValidateExciseInCheck"),
				alcoholSettings::setValidateExciseInCheck, alcoholSettings.isValidateExciseInCheck());
		validateExciseInCheck.visibleProperty().bind(useExciseSale.onChangeProperty());

		alertWaybills = new ToggleSettingsItem(V.L("Settings.Egais.AlertWaybills"), this::setAlertWaybills, egaisSettings.isAlertWaybills());
		alertWaybills.visibleProperty().bind(useAcceptance.onChangeProperty());

		// Waybill alerts get their enabled state here from a separate license state, set once when
		// the page is built.
		LicenseState licenseState = fp.getLicenseState(8);
		alertWaybills.setEnabled(licenseState.isActive())
				.setDescription(licenseState.getForbiddenText());

		RunnableSettingsItem utmSettings = new RunnableSettingsItem(V.L("Settings.Egais.UTM.Settings"), utmSettingsScenario::run);
		RunnableSettingsItem utmStatusCheck = new RunnableSettingsItem(V.L("Settings.Egais.UTM.StatusCheck"), utmStatusCheckScenario::run);
		SettingsGroupItem utmSettingsGroup = new SettingsGroupItem(V.L("Settings.Egais.UTM"), utmSettings, utmStatusCheck);
		// The UTM group is shown when either acceptance or sale registration is on.
		utmSettingsGroup.visibleProperty().bind(useAcceptance.onChangeProperty().or(useExciseSale.onChangeProperty()));

		// An untitled root group holds the acceptance group, the sale group and the UTM group;
		// tare opening and MRP control have no visibility binding, so they stay visible in the
		// sale group.
		return new SettingsPageEntity(
				new SettingsGroupItem((String) null,
						new SettingsGroupItem(V.L("Settings.Egais.UTM.Acceptance"), useAcceptance, scanBarcode, alertWaybills),
						new SettingsGroupItem(V.L("Settings.Egais.UTM.Sale"), useExciseSale, useTareOpening, controlMRP, validateExciseInCheck, defaultTax,
								validateAge, validateTime, printSlip),
						utmSettingsGroup));
	}

	private void setAlertWaybills(boolean value) {
		egaisSettings.setAlertWaybills(value);
		// Triggers an immediate waybill check if that daemon is registered; otherwise only the
		// setting is saved.
		DaemonManager.getDaemon(CheckEgaisDaemon.class).ifPresent(CheckEgaisDaemon::forceCheckWaybills);
	}

	private void setRequestMRP(boolean value) {
		egaisSettings.setRequestMRP(value);
		// Only switching it on offers the table request; switching it off just saves the value.
		if (value) {
			dialogManager.showDialog(DialogsSettings.getRequestMRPTablesDialog(dialogManager::closeDialog, this::requestMRPTables));
		}
	}

	private void requestMRPTables() {
		try {
			dialogManager.showSpinner(V.L("Settings.Kabinet.Request.Progress"));
			// On success the spinner is replaced by a success dialog; a HubServerException shows
			// the message from its result instead.
			hub.requestMRPTables();
			dialogManager.showDialog(DialogsCommons.simpleSuccessfulDialog(V.L("Settings.Kabinet.Request.Successful"),
					V.L("Settings.Kabinet.RequestMRPTables.Success"), dialogManager::closeDialog));
		} catch (HubServerException e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Settings.Kabinet.Request.Error"),
					e.getResult().getMessage(), dialogManager::closeDialog));
		}
	}

	@Override
	public void onResume() {
		refreshPage();
		settingsPlaceManager.showSettingPage(page);
		updateHead();
	}

	@Override
	public void onFinishEvent() {
		// With EGAIS features off, the scenario completes without checking configuration.
		if (!egaisSettings.areEgaisFeaturesEnabled()) {
			completeScenario();
			return;
		}
		// The UTM check comes first; requisites are checked only when sale registration or tare
		// opening is on. For example, with only acceptance on and UTM configured, the scenario
		// completes.
		if (!egaisSettings.isUTMConfigured()) {
			// The first button opens UTM settings and then returns to this page, leaving this
			// scenario open; the second button completes it.
			dialogManager.showDialog(DialogsEgais.alertUTMNotConfigured(() -> runScenarioAndReturn(utmSettingsScenario), this::completeScenario));
		} else if ((egaisSettings.isUseSaleRegistration() || egaisSettings.isUseTareOpening()) && !egais.isRequisitesConfigured()) {
			dialogManager.showDialog(DialogsEgais.alertRequisitesNotSet(() -> runScenarioAndReturn(requisites), this::completeScenario));
		} else {
			completeScenario();
		}
	}

	private void runScenarioAndReturn(Scenario scenario) {
		// After the sub-scenario's run call, this page is shown again.
		scenario.run();
		settingsPlaceManager.showSettingPage(page);
	}
}
