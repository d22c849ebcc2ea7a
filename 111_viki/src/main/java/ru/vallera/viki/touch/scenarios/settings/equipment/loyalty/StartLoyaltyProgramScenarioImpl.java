/*
 * Reads the active program into two fields: meta, the terms that every page row edits in place,
 * and programId, which is null when no program is active. It then renders the page from meta.
 * Choosing a type or adding a threshold rebuilds the page from the same meta, so earlier edits are
 * kept. The confirm button sends meta and programId to the module, and a failure offers repeat or
 * skip. init must have delivered the module before getHeaderTitle or executeSynced run, because
 * both call it.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.loyalty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.loyalty.StartLoyaltyProgramScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsLoyalty;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.MinMaxNumberSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramData;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramType;

/**
 * Page of the loyalty program of the external loyalty module: the program type and its terms
 * (bonus rates or accumulation thresholds). The FAB starts the program at the loyalty service; the
 * active program, when there is one, is changed instead. Completes with true once the service took
 * the program, false on leaving the page.
 */
public class StartLoyaltyProgramScenarioImpl implements StartLoyaltyProgramScenario, CommonSettingsScenario {

	/**
	 * Assigned by the callback registered in init, not in a constructor.
	 */
	private ExternalLoyaltyModule loyalty;

	@UI
	private SettingsPlaceManager settingsManager;
	@UI
	private DialogManager dialogManager;

	/**
	 * Shared by showPage, selectType and start; the page rows write straight into it.
	 */
	private LoyaltyProgramMeta meta;
	private String programId;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(ExternalLoyaltyModule.class, it -> loyalty = it);
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Purchase.ExternalLoyalty", loyalty.getPluginReadableName());
	}

	@Override
	public void executeSynced() {
		dialogManager.showSpinner(V.L("Purchase.ExternalLoyalty.Wait", loyalty.getPluginReadableName()));
		// A blocking call made between showing and hiding the spinner.
		ActiveLoyaltyProgramResponse active = loyalty.getActiveLoyalty();
		dialogManager.hideSpinner();
		// Only the first program in the response is used, and only when total is above zero.
		if (active != null && active.getTotal() > 0) {
			LoyaltyProgramData data = active.getData().get(0);
			programId = data.getId();
			// The type is copied from the program into its meta, because showPage and selectType
			// read the type from meta.
			meta = data.getMeta().setType(data.getType());
		} else {
			programId = null;
			// A new program starts as bonuses with all three rates at zero.
			meta = new LoyaltyProgramMeta().setType(LoyaltyProgramType.Bonuses)
					.setIncomeBonusForRubble(BigDecimal.ZERO).setOutgoingBonusForRubble(BigDecimal.ZERO)
					.setMaxOutgoingPercentage(BigDecimal.ZERO);
		}
		showPage();
	}

	private void showPage() {
		List<BaseSettingsItem> items = new ArrayList<>();
		items.add(new RunnableSettingsItem(V.L("Settings.ExternalLoyalty.Program.Type"), meta.getType().getDescription(), this::selectType));
		// Bonuses shows three rates, each capped at 100. Any other type shows the threshold groups
		// and the add row instead.
		if (meta.getType() == LoyaltyProgramType.Bonuses) {
			items.add(number(V.L("Settings.ExternalLoyalty.Program.IncomeBonusForRubble"), meta.getIncomeBonusForRubble(), 100, meta::setIncomeBonusForRubble));
			items.add(number(V.L("Settings.ExternalLoyalty.Program.OutgoingBonusForRubble"), meta.getOutgoingBonusForRubble(), 100, meta::setOutgoingBonusForRubble));
			items.add(number(V.L("Purchase.ExternalLoyalty.MaxOutgoingPercentage"), meta.getMaxOutgoingPercentage(), 100, meta::setMaxOutgoingPercentage));
		} else {
			// Each threshold becomes a group of two rows: an accumulation total up to 99,999,999
			// and a discount up to 100. Their setters write into that threshold object inside
			// meta.
			meta.getThresholds().forEach(t -> items.add(new SettingsGroupItem((String) null,
					number(V.L("Purchase.ExternalLoyalty.AccumulationsTotal"), t.getValue(), 99_999_999, t::setValue),
					number(V.L("Purchase.ExternalLoyalty.Discount"), t.getDiscount(), 100, t::setDiscount))));
			items.add(new RunnableSettingsItem(V.L("Settings.ExternalLoyalty.Program.AddThreshold"), () -> {
				// The new threshold starts at zero and zero. Rebuilding the page makes its group
				// appear.
				meta.getThresholds().add(new LoyaltyProgramMeta.Threshold().setValue(BigDecimal.ZERO).setDiscount(BigDecimal.ZERO));
				showPage();
			}));
		}
		// The flag is stored as an int, with on written as 1 and off as 0. Any nonzero stored
		// value shows the toggle as on.
		items.add(new ToggleSettingsItem(V.L("Settings.ExternalLoyalty.Program.ReceiptRound"), value -> meta.setReceiptRound(value ? 1 : 0),
				meta.getReceiptRound() != 0));
		SettingsPageEntity page = new SettingsPageEntity(items.toArray(new BaseSettingsItem[0]));
		page.setFabAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_BLUE), (Runnable) this::start));
		settingsManager.showSettingPage(page);
	}

	private MinMaxNumberSettingsItem number(String title, BigDecimal value, int max, Consumer<BigDecimal> onChange) {
		// Shows the value without trailing zeros or an exponent: 5.00 becomes "5" and 1E+2 becomes
		// "100". A null value shows as empty text.
		String text = Optional.ofNullable(value).map(v -> v.stripTrailingZeros().toPlainString()).orElse("");
		// The range is 0 to max. The entered text is parsed with the BigDecimal constructor, so
		// "2.5" is passed on as 2.5.
		return new MinMaxNumberSettingsItem(title, text, 0, max, s -> onChange.accept(new BigDecimal(s)));
	}

	private void selectType() {
		// One radio item per type, with the current type checked. Cancel only closes the dialog
		// and leaves meta unchanged.
		dialogManager.showSelectBox(new SelectBoxEntity<>(
				Arrays.stream(LoyaltyProgramType.values())
						.map(type -> new RadioSettingsItem<>(type.getDescription(), type, type == meta.getType()))
						.collect(Collectors.toList()),
				new SelectBoxInfo(V.L("Settings.ExternalLoyalty.Program.Type")),
				V.L("Common.Buttons.Confirm"))
				.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), dialogManager::closeDialog))
				.setConfirmConsumer(item -> {
					// The item id is the chosen type, and showPage then builds the rows for it.
					meta.setType(item.getId());
					showPage();
				}));
	}

	private void start() {
		try {
			dialogManager.showSpinner(V.L("Purchase.ExternalLoyalty.Wait", loyalty.getPluginReadableName()));
			loyalty.startLoyaltyProgram(meta, programId);
			// Completes with true only if startLoyaltyProgram returned without throwing.
			completeScenario(true);
		} catch (Exception e) {
			// Repeat calls start again. Skip runs an empty action, so the page stays open for
			// further edits.
			dialogManager.showDialog(DialogsLoyalty.getErrorSkipOrRepeat(
					loyalty.getPluginImage(),
					V.L("Purchase.ExternalLoyalty", loyalty.getPluginReadableName()),
					e.getMessage(),
					() -> { },
					this::start
			));
		}
	}

	@Override
	public void onFinishEvent() {
		// Leaving the page finishes the scenario with false.
		completeScenario(false);
	}
}
