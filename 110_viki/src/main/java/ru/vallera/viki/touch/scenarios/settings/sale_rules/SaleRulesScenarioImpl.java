/*
 * Builds and maintains the sale-rules settings page: init creates one settings item per option and
 * wires each toggle or editor to a CashSettings setter or to a sub-scenario. refreshFields, called
 * from both onResume and executeSynced, builds the page tree once, then re-reads every value from
 * CashSettings, the fiscal printer and the loyalty service before the page is shown. Which items
 * appear or can be edited depends on the printer: whether it has a fiscal drive, which fiscal data
 * format version it supports, and a license state. The fiscal printer, user service and loyalty
 * service are delivered through availability callbacks and are dereferenced by refreshFields, so
 * those callbacks must have fired before the first refresh.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.SearchType;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.PaymentTypeHotKey;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.loader.LoaderScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxModeScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.ChangeTaxSelectTypeScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SaleRulesScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SearchSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectGoodsAttributeScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectRoundingRateScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenarioParameter;
import ru.vallera.viki.core.scenarios.settings.sale_rules.agents.AvailableAgentsScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.hotkeys.PaymentsHotKeysScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.settings.CurrencySettingsItem;
import ru.vallera.viki.gwt.entities.settings.MinMaxNumberSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.catalog.Tax;

/**
 * Serves both as the sale-rules scenario and as a common settings scenario; its state is the item
 * fields below, created once in init and reused on every refresh.
 */
public class SaleRulesScenarioImpl implements SaleRulesScenario, CommonSettingsScenario {

	private CashSettings cashSettings;
	private StartLoyalService startLoyalService;
	/**
	 * Assigned from the availability callbacks in init, so these may still be null until those
	 * callbacks run.
	 */
	private FiscalPrinter fp;
	private VikiUserService us;
	
	/**
	 * Built lazily on the first refreshFields call and reused afterwards, so the items must
	 * already exist from init by then.
	 */
	private SettingsPageEntity page;
	
	private ToggleSettingsItem useSummarize;
	private RunnableSettingsItem summarizeTax;
	
	private ToggleSettingsItem printDepartReport;
	private ToggleSettingsItem autoWithdrawal;
	private ToggleSettingsItem cashInAfterOpenShift;
	private ToggleSettingsItem cashOutBeforeCloseShift;
	private ToggleSettingsItem databaseBackupBeforeCloseShift;

	private RunnableSettingsItem searchSettings;
	private RunnableSettingsItem checkPaymentHotKeys;
	/**
	 * Created inside the loyalty-service callback rather than with the other items, so it stays
	 * null until that service is available.
	 */
	private RunnableSettingsItem roundingRate;
	private CurrencySettingsItem maxCheckAmount;
	private ToggleSettingsItem useOutflow;
	private ToggleSettingsItem selectPaymentMethods;
	private ToggleSettingsItem useBarter;
	private RunnableSettingsItem paymentAgent;
	private RunnableSettingsItem goodsAttribute;

	private SettingsGroupItem taxModeGroup;
	private RunnableSettingsItem taxModeEdit;
	private RunnableSettingsItem taxModeSelectType;

	private ToggleSettingsItem useDefer;
	private MinMaxNumberSettingsItem deferCount;
	
	@UI private SettingsPlaceManager settingsManager;
	@Use private SelectTaxScenario selectTax;
	@Use private SelectRoundingRateScenario selectRoundingRate;
	@Use private AvailableAgentsScenario availableAgentsScenario;
	@Use private ChangeTaxModeScenario changeTaxModeScenario;
	@Use private ChangeTaxSelectTypeScenario changeTaxSelectTypeScenario;
	@Use private SearchSettingsScenario searchSettingsScenario;
	@Use private PaymentsHotKeysScenario paymentsHotKeysScenario;
	@Use private SelectGoodsAttributeScenario goodsAttributeScenario;

	@UI private DialogManager dialogManager;
	
	@Override
	public String getHeaderTitle() {
		return V.L("Settings.SaleRules");
	}

	@Override
	public void init() {
		cashSettings = SettingsManager.getSettings(CashSettings.class);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> us = it);
		VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, loyalService -> {
			startLoyalService = loyalService;
			// The action reads the current rounding from the service at click time and converts it
			// to a RoundingRate, which the selection dialog opens on.
			roundingRate = new RunnableSettingsItem(V.L("Settings.SaleRules.RoundingRate"), () -> onRoundingRateEdit(RoundingRate.getRoundingRate(startLoyalService.getRounding())));
		});

		//Суммирующий режим
		useSummarize = new ToggleSettingsItem(V.L("Settings.SaleRules.UseSummarizeCash"), this::setUseSummarizeCash, cashSettings.isUseSummarizeCash());
		// The action passes the currently stored summarize tax so the selection starts from it.
		summarizeTax = new RunnableSettingsItem(V.L("Settings.SaleRules.SummarizeTax"), cashSettings.getSummarizeTax().getDescription(), () -> onSummarizeTaxEdit(cashSettings.getSummarizeTax()));
		// Shown only while the summarizing-mode toggle is on; the binding follows the toggle's
		// live value.
		summarizeTax.visibleProperty().bind(useSummarize.onChangeProperty());
		
		//Операции с чеком
		searchSettings = new RunnableSettingsItem(V.L("Settings.SaleRules.SearchSettings"), searchSettingsScenario::run);

		//Операции со сменой
		printDepartReport = new ToggleSettingsItem(V.L("Settings.SaleRules.PrintDepartReport"), cashSettings::setPrintDepartReport, cashSettings.isPrintDepartReport());
		autoWithdrawal = new ToggleSettingsItem(V.L("Settings.SaleRules.AutoWithdrawal"), cashSettings::setIsAutoWithdrawal, cashSettings.isAutoWithdrawal());
		cashInAfterOpenShift = new ToggleSettingsItem(V.L("Settings.SaleRules.CashInAfterOpenShift"), cashSettings::setIsCashInAfterOpenShift, cashSettings.isCashInAfterOpenShift());
		cashOutBeforeCloseShift = new ToggleSettingsItem(V.L("Settings.SaleRules.CashOutBeforeCloseShift"), cashSettings::setIsCashOutBeforeCloseShift, cashSettings.isCashOutBeforeCloseShift());
		// Hidden while automatic withdrawal is on, through the negated binding.
		cashOutBeforeCloseShift.visibleProperty().bind(autoWithdrawal.onChangeProperty().not());
		databaseBackupBeforeCloseShift = new ToggleSettingsItem(V.L("Settings.SaleRules.DatabaseBackupBeforeCloseShift"), cashSettings::setIsDatabaseBackupBeforeCloseShift, cashSettings.isDatabaseBackupBeforeCloseShift());

		//Операции с чеком(продолжение)
		checkPaymentHotKeys = new RunnableSettingsItem(V.L("Settings.SaleRules.CheckPayment.HotKeys"), paymentsHotKeysScenario::run);
		// Visible only in standalone mode; refreshPaymentHotKeys checks this visibility to decide
		// whether to do any work.
		checkPaymentHotKeys.setVisible(StartProductInfo.getInstance().isStandalone());
		useOutflow = new ToggleSettingsItem(V.L("Settings.SaleRules.UseOutflow"), cashSettings::setUseOutflow, cashSettings.isUseOutflow());

		taxModeEdit = new RunnableSettingsItem(V.L("Settings.SaleRules.TaxMode.Selected"), this::onTaxModeEdit);
		taxModeSelectType = new RunnableSettingsItem(V.L("Settings.SaleRules.TaxModeSelectType"), this::onTaxModeTypeEdit);
		// Both tax-mode items sit in one group; refreshFields sets the group's visibility and
		// enabled state, and binds the children to them.
		taxModeGroup = new SettingsGroupItem(V.L("Settings.SaleRules.TaxMode"), taxModeEdit, taxModeSelectType);

		paymentAgent = new RunnableSettingsItem(V.L("Settings.SaleRules.AgentsList"), availableAgentsScenario::run);
		// After the attribute scenario returns, the description is re-read from settings so it
		// shows whatever value is now stored.
		goodsAttribute = new RunnableSettingsItem(V.L("Settings.SaleRules.GoodsAttribute"), () -> {
			goodsAttributeScenario.run();
			goodsAttribute.setDescription(cashSettings.getDefaultGoodsAttribute().getDescription());
		});
		
		selectPaymentMethods = new ToggleSettingsItem(V.L("Settings.SaleRules.SelectPaymentMethods"), cashSettings::setSelectPaymentMethods, cashSettings.isSelectPaymentMethods());
		// Besides saving the flag, rebuilds the hot-key description at once, so it is recomputed
		// with the new barter setting.
		useBarter = new ToggleSettingsItem(V.L("Settings.SaleRules.UseBarter"), v -> { cashSettings.setUseBarter(v); refreshPaymentHotKeys(); }, cashSettings.isUseBarter());

		//Операции c заказами 
		useDefer = new ToggleSettingsItem(V.L("Settings.SaleRules.UseDefer"), V.L("Settings.SaleRules.UseDefer.Description"), cashSettings::setUseDefer, cashSettings.isUseDefer());
		// Accepts 0 to 5 copies; the input is parsed as an int, stored, and the description is
		// rebuilt through getSlipsDeclension.
		deferCount = new MinMaxNumberSettingsItem(V.L("Settings.SaleRules.DeferCount"), getSlipsDeclension(), 0, 5, s -> { cashSettings.setDeferCount(Integer.parseInt(s)); deferCount.setDescription(getSlipsDeclension()); });
		// Visible only while deferral is turned on.
		deferCount.visibleProperty().bind(useDefer.onChangeProperty());
		// The stored value is in hundredths and is shown through toCurrency; the validator sets
		// the item's error text as a side effect.
		maxCheckAmount = new CurrencySettingsItem(V.L("Settings.SaleRules.MaxCheckAmount"), BigDecimalConverter.toCurrency(cashSettings.getMaxCheckAmount()), "₽", this::onChangeMaxCheckAmount, InputValidator.of(s -> {
			BigDecimal value = BigDecimalConverter.fromString(s);
			BigDecimal min = BigDecimal.valueOf(100L);
			// Upper bound is 9999999999 divided by 100 at scale 2, giving 99999999.99; the lower
			// bound is 100. Both bounds are inclusive.
			BigDecimal max = BigDecimal.valueOf(99999999_99L).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
			boolean result = value.compareTo(max) <= 0 && value.compareTo(min) >= 0;
			// An empty forbidden text clears the error; an out-of-range value shows the message
			// and the validator returns false.
			maxCheckAmount.getForbiddenProperty().set(result ? "" : "Значение должно быть в диапазоне от 100,00 ₽ до 99 999 999,99 ₽");
			return result;
		}));
	}

	private void onChangeMaxCheckAmount(String value) {
		// Stores the amount in hundredths, so 150.25 becomes 15025; longValue drops any digits
		// past the second decimal place. This runs before the try block, so the setting is saved
		// even if the loader update fails.
		cashSettings.setMaxCheckAmount(BigDecimalConverter.fromString(value).multiply(BigDecimal.valueOf(100)).longValue());

		//Передаем новое значение в сценарий загрузчика, если он доступен
		try {
			// If a loader scenario is present, it is told to pick up the new limit; any exception
			// here is swallowed, and that also skips the description update on the next line.
			ScenarioExecutionManager.getScenario(LoaderScenario.class).ifPresent(LoaderScenario::updateMaxCheckAmount);
			maxCheckAmount.setDescription(BigDecimalConverter.toCurrency(cashSettings.getMaxCheckAmount()));
		} catch (Exception ignored) {}
	}

	private String getSlipsDeclension() {
		// Picks one of three word forms according to the stored defer count to build the item
		// description.
		return CSStringUtils.declension(V.L("Settings.SaleRules.DeferCount.Description"), cashSettings.getDeferCount(), "копия", "копии", "копий");
	}

	private void onTaxModeTypeEdit() {
		// Only the description is updated here; an empty result leaves it unchanged.
		changeTaxSelectTypeScenario.run().ifPresent(type -> taxModeSelectType.setDescription(type.getDescription()));
	}
	
	private void onTaxModeEdit() {
		// The chosen tax mode is saved as the default and shown as the description; an empty
		// result leaves both untouched.
		changeTaxModeScenario.runWith(true).ifPresent(taxMode -> {
			cashSettings.setDefaultTaxMode(taxMode);
			taxModeEdit.setDescription(taxMode.getLabel());
		});
	}
	
	@Override
	public void onResume() {
		// Both entry points refresh first, so the page shows the stored settings when it is
		// displayed.
		refreshFields();
		settingsManager.showSettingPage(page);
	}

	@Override
	public void executeSynced() {
		refreshFields();
		settingsManager.showSettingPage(page);
	}
	
	private void refreshFields() {
		// The page tree is built once; later calls reuse it and only update item values and
		// states.
		if (page == null) {
			page = new SettingsPageEntity(new SettingsGroupItem((String) null,
							new SettingsGroupItem("Суммирующий режим", useSummarize, summarizeTax).setAdditionalStyle("-column"),
							new SettingsGroupItem("Операции со сменой", printDepartReport, autoWithdrawal,
									cashInAfterOpenShift, cashOutBeforeCloseShift, databaseBackupBeforeCloseShift),
							new SettingsGroupItem("Операции с чеком", searchSettings, checkPaymentHotKeys, roundingRate, maxCheckAmount,
									useOutflow, selectPaymentMethods, useBarter, paymentAgent, goodsAttribute),
							taxModeGroup,
							new SettingsGroupItem("Операции c заказами", useDefer, deferCount)
					)
			);
		}

		// Values are re-read on every refresh, so the page reflects the stored settings each time
		// it is shown.
		useSummarize.set(cashSettings.isUseSummarizeCash());
		summarizeTax.setDescription(cashSettings.getSummarizeTax().getDescription());
		
		FiscalPrinterInfo fpInfo = fp.getInfo();
		// With a fiscal drive, the tax-mode and agent options apply; without one, the else branch
		// hides them together with the other drive-dependent items.
		if (fpInfo.useFN()) {
			// The group is editable only when the firmware supports several tax modes, the printer
			// reports more than one, and the user has the tax-system change right. For example,
			// with a single reported mode the group is shown but disabled.
			taxModeGroup.setVisible(true)
					.getEnabled().set(fpInfo.getFirmware().isManyTaxModes() && fpInfo.getTaxModes().size() > 1 &&
							us.checkUserRight(VikiRight.TAX_SYSTEM_CHANGE));
			taxModeEdit.setDescription(cashSettings.getDefaultTaxMode().getLabel());
			taxModeSelectType.setDescription(cashSettings.getTaxModeSelectType().getDescription());
			// Enabled when at least one work mode maps to an available agent; otherwise disabled,
			// with an explanatory description.
			if (WorkMode.toAvailableAgents(fpInfo.getWorkModes()).count() > 0) {
				paymentAgent.setEnabled(true);
				paymentAgent.setDescription("");
			} else {
				paymentAgent.setEnabled(false);
				paymentAgent.setDescription(V.L("Settings.SaleRules.Agent.Absent"));
			}
			// The agents, barter and payment-method selection items are shown only when the
			// printer supports FFD 1.05.
			boolean newFfdSupported = fpInfo.getFfdVersion().isSupported(FFDVersion.FFD_v1_05);
			paymentAgent.setVisible(newFfdSupported);
			useBarter.setVisible(newFfdSupported);
			selectPaymentMethods.setVisible(newFfdSupported);
			useOutflow.setVisible(true);
		} else {
			taxModeGroup.setVisible(false);
			paymentAgent.setVisible(false);
			useBarter.setVisible(false);
			selectPaymentMethods.setVisible(false);
			goodsAttribute.setVisible(false);
			useOutflow.setVisible(false);
		}

		// Read again on each refresh; whether it is active decides if the cash-in/out, goods
		// attribute and max amount items are editable, and its forbidden text becomes their
		// description.
		LicenseState licenseState = fp.getLicenseState(8);
		String description = licenseState.getForbiddenText();

		printDepartReport.set(cashSettings.isPrintDepartReport());
		useOutflow.set(cashSettings.isUseOutflow());
		autoWithdrawal.set(cashSettings.isAutoWithdrawal());
		cashInAfterOpenShift.set(cashSettings.isCashInAfterOpenShift()).setEnabled(licenseState.isActive()).setDescription(description);
		cashOutBeforeCloseShift.set(cashSettings.isCashOutBeforeCloseShift()).setEnabled(licenseState.isActive()).setDescription(description);
		// When the license is active, the description shows the default goods attribute instead of
		// the forbidden text.
		goodsAttribute.setEnabled(licenseState.isActive()).setDescription(licenseState.isActive() ? cashSettings.getDefaultGoodsAttribute().getDescription() : description);
		selectPaymentMethods.set(cashSettings.isSelectPaymentMethods());
		useBarter.set(cashSettings.isUseBarter());
		useDefer.set(cashSettings.isUseDefer());
		// These bindings are repeated on each refresh. The edit item follows the group's
		// visibility, the type item needs the group both visible and enabled, and the edit item's
		// enabled state mirrors the group's.
		taxModeEdit.visibleProperty().bind(taxModeGroup.visibleProperty());
		taxModeSelectType.visibleProperty().bind(taxModeGroup.getEnabled().and(taxModeGroup.visibleProperty()));
		taxModeEdit.getEnabled().bind(taxModeGroup.getEnabled());

		refreshPaymentHotKeys();

		// Lists the selected search types joined by commas; an empty selection gives an empty
		// description.
		searchSettings.setDescription(cashSettings.getSearchSettings().stream().map(SearchType::getDescription).collect(Collectors.joining(", ")));

		// The description puts the license text on the first line and the formatted amount on the
		// second.
		maxCheckAmount.setEnabled(licenseState.isActive())
					.setDescription(description + "\n" + BigDecimalConverter.toCurrency(cashSettings.getMaxCheckAmount()));

		updateHead();
		// Reads the current rounding from the loyalty service, so that service must already have
		// been delivered.
		updateRounding(RoundingRate.getRoundingRate(startLoyalService.getRounding()));
	}

	private void refreshPaymentHotKeys() {
		// Does nothing outside standalone mode, where the item is hidden.
		if (!checkPaymentHotKeys.visibleProperty().get()) return;

		LicenseState licenseState = fp.getLicenseState(8);
		checkPaymentHotKeys.setEnabled(licenseState.isActive());
		// There are three cases. Without an active license, the forbidden text is shown. With hot
		// keys not in use, the not-used label is shown. Otherwise there is one line per hot key
		// that passes filterPaymentType, sorted by payment type, naming the payment type and then
		// the key.
		checkPaymentHotKeys.setDescription(licenseState.isActive()
				? (cashSettings.isUsePaymentHotKeys()
				? cashSettings.getPaymentHotKeys().entrySet().stream()
					.filter(e -> PaymentTypeHotKey.filterPaymentType(e.getValue())).sorted(Map.Entry.comparingByValue())
					.map(e -> String.format("Тип оплаты «%s»: '%s'", e.getValue().getDescription(), e.getKey().getDescription()))
					.collect(Collectors.joining("\n"))
				: V.L("Function.NotUsing"))
				: licenseState.getForbiddenText());
	}

	private void setUseSummarizeCash(Boolean value) {
		// Cleared first; it is filled again only when a tax is chosen in onSummarizeTaxEdit.
		summarizeTax.setDescription(null);
		cashSettings.setUseSummarizeCash(value);
		// Turning the mode on starts tax selection, possibly after a warning dialog; turning it
		// off clears the stored tax.
		if (value) {
			onUseSummarizeCashEnabled();
		} else {
			cashSettings.setSummarizeTax(null);
		}
	}

	private void onUseSummarizeCashEnabled() {
		FiscalPrinterInfo info = fp.getInfo();
		// The warning is skipped when the user has opted out, when there is no fiscal drive, or
		// when the drive is a test one. Otherwise the dialog can record the opt-out, continue to
		// tax selection, or turn the toggle back off.
		if (cashSettings.isSkipSummarizeCheck() || !info.useFN() || info.isTestFN()) {
			onSummarizeTaxEdit(null);
		} else {
			dialogManager.showDialog(DialogsShifts.warningSummarize(cashSettings.getSummarizeExpiredDate(), cashSettings::setSkipSummarizeCheck,
					() -> onSummarizeTaxEdit(null), () -> useSummarize.set(false)));
		}
	}

	private void onSummarizeTaxEdit(Tax tax) {
		// The scenario receives the preselected tax, the title and the settings setter; an empty
		// result becomes null.
		Tax selectedTax = selectTax.runWith(new SelectTaxScenarioParameter(tax, V.L("Settings.SaleRules.SummarizeTax"), cashSettings::setSummarizeTax)).orElse(null);
		if (selectedTax != null) {
			summarizeTax.setDescription(selectedTax.getDescription());
		} else {
			// A cancelled selection turns summarizing mode back off, so the mode is not left on
			// without a chosen tax.
			useSummarize.set(false);
		}
	}
	
	private void onRoundingRateEdit(RoundingRate roundingRate) {
		// A confirmed rate is pushed to the loyalty service and the label is updated; an empty
		// result changes nothing.
		selectRoundingRate.runWith(roundingRate).ifPresent(rate -> {
			startLoyalService.setRounding(rate.getRate());
			updateRounding(rate);
        });
	}
	
	private void updateRounding(RoundingRate rate) {
		roundingRate.setDescription(rate.getLabel());
	}
}
