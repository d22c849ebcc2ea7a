/*
 * Builds the marked-goods settings page from links to the tobacco, shoes, other-marked and local
 * CRPT module sub-pages, a common group of toggles and a number field, and a CRPT export link.
 * init gathers the settings objects and service beans. executeSynced caches the ESM compatibility
 * flag once and shows the page, and onResume rebuilds it with fresh values. Each toggle writes
 * straight into EdoSettings, CashSettings, CRPTSettings or the ESM connector, and visibility
 * bindings hide the dependent items while the main mark-code check is off. Enabling skip-check
 * needs a confirmation dialog first, and enabling log sending forces an immediate send.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.settings.edo.MarkedWarningType;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.settings.edo.CRPTScenario;
import ru.vallera.viki.core.scenarios.settings.edo.LocalCRPTDatabaseSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.MarkedGoodsSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.OtherMarkedSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.ShoesSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.TobaccoSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.MinMaxNumberSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.CRPTLogsDaemon;
import ru.vallera.viki.user.VikiUserRole;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.start.server.esm.ESMConnector;
import ru.cynelin.start.services.comproxy.ServiceState;

@ForbiddenStates({ ForbiddenState.MARKED_UNSUPPORTED, ForbiddenState.MARKED_SALE_UNSUPPORTED })
public class MarkedGoodsSettingsScenarioImpl implements MarkedGoodsSettingsScenario {

	@UI private SettingsPlaceManager settingsManager;
	@UI private DialogManager dialogManager;

	@Use private TobaccoSettingsScenario tobaccoSettings;
	@Use private ShoesSettingsScenario shoesSettings;
	@Use private OtherMarkedSettingsScenario otherMarkedSettings;
	@Use private LocalCRPTDatabaseSettingsScenario localCRPTDatabaseSettings;
	@Use private CRPTScenario crptScenario;

	private FiscalPrinter fp;
	private VikiUserService userService;
	private ESMConnector esmConnector;
	private EdoSettings edoSettings;
	private CRPTSettings crptSettings;
	private CashSettings cashSettings;
	// These are kept as fields because callbacks reach them after the page is built, namely the
	// interval callback and the cancel branch of setCanSkipCheckMarkCodeOnSale; each showPage call
	// replaces them.
	private MinMaxNumberSettingsItem markCodesSaleInterval;
	private ToggleSettingsItem canSkipCheckMarkCode;
	// Computed once in executeSynced and then reused by every rebuild, including the rebuilds
	// triggered from onResume.
	private VikiBooleanProperty espCompatible;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.MarkedGoods.Sale");
	}

	@Override
	public void onResume() {
		updateHead();
		showPage();
	}

	@Override
	public void init() {
		// These three beans arrive through callbacks, so fp, userService and esmConnector stay
		// null until the callbacks run, and showPage dereferences all three.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> this.userService = it);
		VikiBundleManager.getBeanWhenAvailable(ESMConnector.class, it -> this.esmConnector = it);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		crptSettings = SettingsManager.getSettings(CRPTSettings.class);
		cashSettings = SettingsManager.getSettings(CashSettings.class);
	}

	@Override
	public boolean isAvailableToDisplay() {
		return isAvailableNow().isAvailable();
	}

	@Override
	public void executeSynced() {
		// The printer is asked only on the first run; later runs keep the same property object.
		if (espCompatible == null) {
			espCompatible = VikiBooleanProperty.of(fp.isESMCompatible());
		}
		showPage();
	}

	private void showPage() {
		// The spinner covers the whole build, and the finally block hides it even if a getter or
		// the page display throws.
		try {
			dialogManager.showSpinner(V.L("Common.WaitPlease"));

			BaseSettingsItem<?> tobacco = new RunnableSettingsItem(V.L("Settings.Tobacco.Sale"),
					tobaccoSettings::run).setSkin(UISkins.SETTINGS_TOBACCO);
			BaseSettingsItem<?> shoes = new RunnableSettingsItem(V.L("Settings.Shoes.Sale"),
					shoesSettings::run).setSkin(UISkins.SETTINGS_SHOES);
			BaseSettingsItem<?> other = new RunnableSettingsItem(V.L("Settings.OtherMarked.Sale"),
					otherMarkedSettings::run).setSkin(UISkins.SETTINGS_OTHER_MARKED);

			// The export link is shown only with the debug flag or when the fiscal printer info
			// reports autonomic mode.
			BaseSettingsItem<?> exportCRPT = new RunnableSettingsItem(V.L("Settings.MarkedGoods.CRPTExport"),
					crptScenario::run)
					.setVisible(DebugUtils.hasDebugFlag() || fp.getInfo().isAutonomic());

			// The toggle is on only for HIGHLIGHT, so any other stored type shows as off.
			// Switching it maps true to HIGHLIGHT and false to NONE.
			ToggleSettingsItem markedWarningType = new ToggleSettingsItem(
					V.L("Settings.MarkedGoods.AlertMarkedCodeValidation"),
					v -> edoSettings.setMarkedWarningType(v ? MarkedWarningType.HIGHLIGHT : MarkedWarningType.NONE),
					edoSettings.getMarkedWarningType() == MarkedWarningType.HIGHLIGHT);
			// This item is shown only when the printer info reports useFfd12.
			markedWarningType.setVisible(fp.getInfo().useFfd12());

			ToggleSettingsItem checkMarkCode = new ToggleSettingsItem(
					V.L("Settings.MarkedGoods.CheckMarkCode"),
					edoSettings::setCheckMarkCodeOnSale, edoSettings.isCheckMarkCodeOnSale());

			ToggleSettingsItem checkMarkCodeESM = new ToggleSettingsItem(
					V.L("Settings.MarkedGoods.CheckMarkCodeESM"),
					V.L("Settings.MarkedGoods.CheckMarkCodeESM.Description"),
					esmConnector::setCheckMarkCodes, esmConnector.isCheckMarkCodes());
			// The binding is live: the item appears only while the printer is ESM-compatible and
			// the main check toggle is on.
			checkMarkCodeESM.visibleProperty().bind(espCompatible.and(checkMarkCode.onChangeProperty()));
			ServiceState serviceState = esmConnector.getServiceState();
			// Only RUNNING counts as enabled. In any other state the item is disabled and the
			// description argument carries the state text; a running service passes an empty
			// string instead.
			boolean esmEnabled = serviceState == ServiceState.RUNNING;
			checkMarkCodeESM.setEnabled(esmEnabled).setDescription(V.L("Settings.MarkedGoods.CheckMarkCodeESM.Description",
					esmEnabled ? "" : V.L("Settings.MarkedGoods.CheckMarkCodeESM.State", serviceState.getDescription())));

			ToggleSettingsItem checkMarkCodeOwner = new ToggleSettingsItem(
					V.L("Settings.MarkedGoods.CheckMarkCodeOwner"),
					edoSettings::setCheckMarkCodeOwner, edoSettings.isCheckMarkCodeOwner());
			// This item and the skip-check item below appear only while the main check toggle is
			// on.
			checkMarkCodeOwner.visibleProperty().bind(checkMarkCode.onChangeProperty());

			canSkipCheckMarkCode = new ToggleSettingsItem(
					V.L("Settings.MarkedGoods.CanSkipCheckMarkCode"),
					this::setCanSkipCheckMarkCodeOnSale, edoSettings.isCanSkipCheckMarkCodeOnSale());
			canSkipCheckMarkCode.visibleProperty().bind(checkMarkCode.onChangeProperty());

			// The accepted range is 0 to 90. A value of 0 shows the disabled text, and any
			// positive count is formatted by CSStringUtils.declension with the three given word
			// forms. The same text is rebuilt in the callback after each save.
			markCodesSaleInterval = new MinMaxNumberSettingsItem(
					V.L("Settings.MarkedGoods.MarkCodesSaleInterval"),
					cashSettings.getMarkCodesSaleInterval() > 0 ? CSStringUtils.declension("%s", cashSettings.getMarkCodesSaleInterval(),
							"день", "дня", "дней") : V.L("Settings.MarkedGoods.MarkCodesSaleInterval.Disabled"),
					0, 90, s -> {
						// parseInt throws on a non-numeric string, so nothing is saved then. The
						// description is refreshed through the field, which is already assigned
						// whenever this callback runs.
						int value = Integer.parseInt(s);
						cashSettings.setMarkCodesSaleInterval(value);
						markCodesSaleInterval.setDescription(value > 0
								? CSStringUtils.declension("%s", value, "день", "дня", "дней")
								: V.L("Settings.MarkedGoods.MarkCodesSaleInterval.Disabled"));
					}).setDialogAdditionalStyle("-long-value");

			BaseSettingsItem<?> localCRPTModule = new RunnableSettingsItem(V.L("Settings.CRPTLocalModule"),
					localCRPTDatabaseSettings::run)
					.setSkin(UISkins.SETTINGS_LOCAL_CRPT_DB);

			ToggleSettingsItem useSendLogsCRPT = new ToggleSettingsItem(
					V.L("Settings.MarkedGoods.CRPTLogsSend"),
					V.L("Settings.MarkedGoods.CRPTLogsSend.Hint"),
					this::onSendLogsCRPT, crptSettings.getUseSendLogsToCRPT());
			// The role is read once when the page is built. The log-send item needs both the main
			// toggle on and a SERVICE_ENGINEER user.
			VikiBooleanProperty serviceEngineer = VikiBooleanProperty.of(userService.getCurrentUserInfo().getRole() == VikiUserRole.SERVICE_ENGINEER);
			useSendLogsCRPT.visibleProperty().bind(checkMarkCode.onChangeProperty().and(serviceEngineer));

			SettingsGroupItem commonSettings = new SettingsGroupItem(V.L("Settings.MarkedGoods.Common"),
					checkMarkCode, checkMarkCodeESM, checkMarkCodeOwner, canSkipCheckMarkCode,
					markedWarningType,
					markCodesSaleInterval,
					useSendLogsCRPT);
			// This is a snapshot taken with get, not a binding. The group is visible if any item
			// is visible at build time, and later toggling does not change that until the page is
			// rebuilt.
			commonSettings.setVisible(commonSettings.getItems().stream()
					.map(BaseSettingsItem::visibleProperty)
					.anyMatch(VikiProperty::get));

			// The order here sets the page layout: the three goods sub-pages, the local module,
			// the common group, then the export link.
			settingsManager.showSettingPage(new SettingsPageEntity(
					new SettingsGroupItem(
							tobacco,
							shoes,
							other,
							localCRPTModule,
							commonSettings,
							exportCRPT
					)));
		} finally {
			dialogManager.hideSpinner();
		}
	}

	// Turning the option off saves at once. Turning it on saves only after the user confirms the
	// warning, and a cancel flips the toggle back to off without saving.
	private void setCanSkipCheckMarkCodeOnSale(boolean value) {
		// A call with the value already stored does nothing.
		if (value == edoSettings.isCanSkipCheckMarkCodeOnSale()) {
			return;
		}
		if (!value) {
			edoSettings.setCanSkipCheckMarkCodeOnSale(false);
		} else {
			dialogManager.showDialog(DialogsCommons.warnConfirmation(
					DialogImage.OFFICERS,
					V.L("Common.Buttons.Allow"),
					V.L("Settings.MarkedGoods.CanSkipCheckMarkCode"),
					V.L("Settings.MarkedGoods.CanSkipCheckMarkCode.Hint"),
					() -> edoSettings.setCanSkipCheckMarkCodeOnSale(true),
					() -> canSkipCheckMarkCode.set(false)
			));
		}
	}

	// Saves the flag first. Enabling it also asks the CRPT logs daemon, if one is registered, to
	// send logs right away; disabling only saves.
	private void onSendLogsCRPT(boolean value) {
		crptSettings.setUseSendLogsToCRPT(value);
		if (value) {
			DaemonManager.getDaemon(CRPTLogsDaemon.class).ifPresent(CRPTLogsDaemon::forceSendLogsToFtp);
		}
	}
}
