/*
 * Builds and shows the settings page for accepting marked goods through an EDO provider, and keeps
 * its items in step with the saved EdoSettings. The module, printer and marketplace-connector
 * beans arrive asynchronously in init, and executeSynced relies on them being set. When the user
 * turns acceptance on, the flag is saved, a default tax is requested (cancelling turns the toggle
 * back off), and then the provider and own-ID items are filled in. The page is kept in a field so
 * onResume can show it again after nested scenarios. onFinishEvent refuses to finish while
 * acceptance is on, an own ID is required and none can be obtained; in that case it switches the
 * toggle off instead.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoContourType;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.utils.EmailUtils;
import ru.vallera.viki.core.ForbiddenStateChecker;
import ru.vallera.viki.core.ForbiddenStateResult;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.edo.EdoSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.GetEdoOwnIdScenario;
import ru.vallera.viki.core.scenarios.settings.edo.SelectEdoProviderScenario;
import ru.vallera.viki.core.scenarios.settings.rutoken.RutokenSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenarioParameter;
import ru.vallera.viki.core.scenarios.shifts.MakeOrderParams;
import ru.vallera.viki.core.scenarios.shifts.MakeOrderScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;

@ForbiddenStates(ForbiddenState.EDO_UNSUPPORTED)
public class EdoSettingsScenarioImpl implements EdoSettingsScenario {

	private EdoSettings edoSettings;
	private CashSettings cashSettings;

	private EdoModule edoModule;
	private FiscalPrinter fp;
	private KonturMarketConnector konturMarket;

	@UI
	private SettingsPlaceManager settingsManager;

	@UI
	private DialogManager dialogManager;

	@Use
	private SelectEdoProviderScenario selectEdoProvider;

	@Use
	private MakeOrderScenario makeOrderScenario;

	@Use
	private RutokenSettingsScenario rutokenSettings;

	@Use
	private GetEdoOwnIdScenario getEdoOwnIdScenario;

	@Use
	private SelectTaxScenario selectTaxScenario;

	private RunnableSettingsItem edoProviderId;

	private RunnableSettingsItem changeEdoProvider;

	private SettingsPageEntity page;

	private ToggleSettingsItem useAcceptance;

	private RunnableSettingsItem defaultTax;

	/**
	 * Drives visibility of the own-ID item together with the acceptance toggle; updateOwnId sets
	 * it from the module on each refresh.
	 */
	private final VikiBooleanProperty requireOwnId = VikiBooleanProperty.of(false);

	private VikiBooleanProperty debug;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.MarkedGoods.Acceptance");
	}

	@Override
	public String getDescription() {
		return ForbiddenStateChecker.isAvailable(5).getDescription();
	}

	@Override
	public void init() {
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, module -> edoModule = module);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> fp = printer);
		VikiBundleManager.getBeanWhenAvailable(KonturMarketConnector.class, connector -> konturMarket = connector);

	}

	@Override
	public void executeSynced() {
		// Without an active printer license, an order dialog is offered and the scenario completes
		// without building any page.
		if (!fp.getLicenseState(5).isActive()) {
			makeOrderScenario.runWith(new MakeOrderParams(V.L("OrderCreation.Dialog.EDO.Help"), "Дримкас_Учет"));
			completeScenario();
			return;
		}

		// Read on each execution; the production-contour toggle is visible only while this flag
		// and the acceptance toggle are both true.
		debug = VikiBooleanProperty.of(DebugUtils.hasDebugFlag());

		page = createPage();
		settingsManager.showSettingPage(page);
	}

	@Override
	public ForbiddenStateResult isAvailableNow() {
		// An active marketplace connector makes the scenario unavailable before the generic
		// forbidden-state check runs.
		if (konturMarket.isActive()) {
			return ForbiddenStateResult.notAvailable(V.L("Settings.KonturMarket.Forbidden"));
		} else {
			return ForbiddenStateChecker.isAvailable(this);
		}
	}

	/**
	 * The current tax is preselected and edoSettings::setDefaultTax is passed for saving the
	 * choice. On an empty result the acceptance toggle is set back to false and false is returned,
	 * so a cancelled tax choice undoes enabling acceptance.
	 */
	private boolean changeDefaultTax(Tax tax) {
		Tax selectedTax = selectTaxScenario.runWith(new SelectTaxScenarioParameter(tax, V.L("Settings.Egais.DefaultTax.Header"), edoSettings::setDefaultTax)).orElse(null);
		if (selectedTax != null) {
			defaultTax.setDescription(selectedTax.getDescription());
			return true;
		}
		useAcceptance.set(false);
		return false;
	}

	private SettingsPageEntity createPage() {

		// User toggles call changeEdoAcceptance with requestTax true, so enabling from the page
		// always asks for a default tax.
		useAcceptance = new ToggleSettingsItem(V.L("Settings.EDO.UseMarkedAcceptance"), value -> changeEdoAcceptance(value, true), edoSettings.isUseEdoAcceptance());

		defaultTax = new RunnableSettingsItem(
			V.L("Settings.Egais.DefaultTax"),
			edoSettings.getDefaultTax().getDescription(),
			() -> changeDefaultTax(edoSettings.getDefaultTax())
		);
		// Each dependent item binds its visibility to the toggle, so turning acceptance off hides
		// them without rebuilding the page.
		defaultTax.visibleProperty().bind(useAcceptance.onChangeProperty());

		ToggleSettingsItem checkMarkCode = new ToggleSettingsItem(V.L("Settings.MarkedGoods.CheckMarkCode"), edoSettings::setCheckMarkCodeOnAccept, edoSettings.isCheckMarkCodeOnAccept());
		checkMarkCode.visibleProperty().bind(useAcceptance.onChangeProperty());

		ToggleSettingsItem skipCheckOldMarkCode = new ToggleSettingsItem(V.L("Settings.MarkedGoods.SkipCheckOldMarkCode"), edoSettings::setSkipCheckOldMarkCode, edoSettings.isSkipCheckOldMarkCode());
		skipCheckOldMarkCode.visibleProperty().bind(useAcceptance.onChangeProperty());

		// Created with a title only; its description and action are filled by changeEdoAcceptance
		// once acceptance is on.
		changeEdoProvider = new RunnableSettingsItem();
		changeEdoProvider.setTitle(V.L("Settings.MarkedGoods.EdoProvider"));
		changeEdoProvider.visibleProperty().bind(useAcceptance.onChangeProperty());

		ToggleSettingsItem useProduction = new ToggleSettingsItem(V.L("Settings.MarkedGoods.UseProduction"), this::changeTaxcomType, edoSettings.getContourType().isProduction());
		useProduction.visibleProperty().bind(debug.and(useAcceptance.onChangeProperty()));

		// Has no description or action until updateOwnId fills them.
		edoProviderId = new RunnableSettingsItem(V.L("Settings.MarkedGoods.EdoProviderId"), null, null);
		edoProviderId.visibleProperty().bind(requireOwnId.and(useAcceptance.onChangeProperty()));

		// When acceptance is already saved as on, the provider and own-ID items are filled without
		// asking for a tax again. This must run after every item above exists, because
		// changeEdoAcceptance writes to changeEdoProvider and edoProviderId.
		if (useAcceptance.get()) {
			changeEdoAcceptance(true, false);
		}

		return new SettingsPageEntity(useAcceptance, defaultTax, changeEdoProvider, useProduction, checkMarkCode, skipCheckOldMarkCode, edoProviderId);
	}

	/**
	 * If the module needs no own ID, the item only becomes hidden through requireOwnId. Otherwise,
	 * an obtained ID makes a tap open the email dialog for that ID; a missing ID makes a tap open
	 * the token settings scenario instead.
	 */
	private void updateOwnId() {
		requireOwnId.set(edoModule.requiredOwnId());
		if (!requireOwnId.get()) {
			return;
		}

		String ownId = getOwnId();
		if (ownId != null) {
			edoProviderId.setDescription(ownId);
			edoProviderId.setOnAction(() -> sendByEmail(ownId, edoModule.getPlugin().getReadableName()));
		} else {
			edoProviderId.setDescription("Не получен");
			edoProviderId.setOnAction(rutokenSettings::run);
		}
	}

	private String getOwnId() {
		return getEdoOwnIdScenario.run().orElse(null);
	}

	/**
	 * Opens an input dialog with empty initial text and an English keyboard, validating input with
	 * EmailUtils.validate. On submit it mails a request built from the shop organization, INN,
	 * provider name and own ID.
	 */
	private void sendByEmail(String ownId, String provider) {
		InputDialogEntity content = DialogsSettings.getBaseSettingsDialogWithCustomizeAction(
				V.L("Edo.Acceptance.Email.Address"),
				null,
				"",
				V.L("Common.Buttons.Send"),
				new KeyboardAccumulator(email ->
						sendEmail(V.L("Settings.MarkedGoods.EdoProviderId"), V.L("Edo.Acceptance.Request", cashSettings.getShopOrganization(), cashSettings.getShopINN(), provider, ownId), email)
				),
				EmailUtils::validate,
				dialogManager::closeDialog
		);
		dialogManager.showInputDialog(content, ShowKeyboardTask.stringTask(KeyboardLayout.ENG));
	}

	/**
	 * The spinner is hidden only after a successful send. On any exception an error dialog is
	 * shown whose confirmation completes the whole scenario.
	 */
	private void sendEmail(String subject, String text, String email) {
		try {
			dialogManager.showSpinner(V.L("Edo.Acceptance.Email.Title"));
			EmailUtils.sendEmail(subject, text, email);
			dialogManager.hideSpinner();
		} catch (Exception e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Edo.Acceptance.Email.Error"), e.getMessage(), this::completeScenario));
		}
	}

	private void changeTaxcomType(boolean useProduction) {
		edoSettings.setContourType(useProduction ? EdoContourType.PRODUCTION : EdoContourType.TEST);
	}

	/**
	 * The flag is saved and the header refreshed even when turning off; in that case the provider
	 * items keep their text but are hidden by their bindings. With requestTax true, the provider
	 * and own-ID items are filled only if a tax was chosen. For example, enabling and then
	 * cancelling the tax dialog resets the toggle through changeDefaultTax and skips the rest.
	 */
	private void changeEdoAcceptance(boolean value, boolean requestTax) {
		edoSettings.setUseEdoAcceptance(value);
		updateHead();

		if (!value) {
			return;
		}
		if (requestTax) {
			if (changeDefaultTax(edoSettings.getDefaultTax())) {
				changeEdoProvider.setDescription(edoSettings.getEdoProvider().getReadableName());
				changeEdoProvider.setOnAction(this::selectEdoProvider);
				updateOwnId();
			}
		} else {
			changeEdoProvider.setDescription(edoSettings.getEdoProvider().getReadableName());
			changeEdoProvider.setOnAction(this::selectEdoProvider);
			updateOwnId();
		}
	}

	/**
	 * Only the displayed description changes here, and only when a provider was actually selected.
	 */
	private void selectEdoProvider() {
		selectEdoProvider.run().ifPresent(newEdoProvider ->
				changeEdoProvider.setDescription(newEdoProvider.getReadableName())
		);
	}

	@Override
	public void onResume() {
		// Nothing is shown if executeSynced never built the page, for example when it exited at
		// the license check.
		if (page != null) {
			updateHead();
			settingsManager.showSettingPage(page);
		}
	}

	@Override
	public void onFinishEvent() {
		// Finishes normally when there is no page, acceptance is off, the module needs no own ID,
		// or an own ID can be obtained. Otherwise acceptance is switched off and the scenario
		// stays open.
		if (page == null || !edoSettings.isUseEdoAcceptance() || !edoModule.requiredOwnId() || getOwnId() != null) {
			EdoSettingsScenario.super.onFinishEvent();
		} else {
			useAcceptance.set(false);
		}
	}
}
