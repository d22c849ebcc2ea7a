/*
 * Shows the settings page of active payment processings and routes each one to the edit scenario
 * for its type. init asks the bundle manager for the PaymentSystem bean and stores it from a
 * callback, and isAvailableNow and refreshPage both read that stored module. Each row opens
 * editProcessing, which runs the matching edit scenario and then rebuilds the page. The floating
 * add button runs the add scenario and sends any plugin it returns to editProcessing.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.core.ForbiddenStateResult;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.AddPaymentSystemScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.PaymentSystemsSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.newpay.NewPayEditScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.webmoney.WebMoneyEditScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.newpay.NewPaySBP;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.cynelin.internet.WebMoney;

public class PaymentSystemsSettingsScenarioImpl implements PaymentSystemsSettingsScenario {

	/**
	 * Assigned only by the callback registered in init. isAvailableNow and refreshPage dereference
	 * it without a check, so the bean must have been delivered before they run.
	 */
	private PaymentSystem module;

	@UI
	private SettingsPlaceManager settingsManager;
	@Use
	private WebMoneyEditScenario webMoneyEditScenario;
	@Use
	private AddPaymentSystemScenario addScenario;
	@Use
	private NewPayEditScenario newPayEditScenario;

	@Override public String getHeaderTitle() {
		return V.L("Settings.PaymentSystems");
	}

	@Override
	public void init() {
		// Registers a callback instead of fetching the bean at once, so module stays null until
		// the bundle manager supplies a PaymentSystem.
		VikiBundleManager.getBeanWhenAvailable(PaymentSystem.class, it -> this.module = it);
	}

	@Override
	public ForbiddenStateResult isAvailableNow() {
		// With no supported processings, the scenario is reported as not available with an
		// explanatory message. Otherwise the interface's default answer is used.
		return module.getSupportedProcessings().isEmpty()
				? ForbiddenStateResult.notAvailable(V.L("Settings.PaymentSystem.Empty"))
				: PaymentSystemsSettingsScenario.super.isAvailableNow();
	}

	@Override
	public void executeSynced() {
		refreshPage();
	}

	private void refreshPage() {
		// The raw List cast lets the stream of RunnableSettingsItem be stored as
		// List<BaseSettingsItem<?>>.
		List<BaseSettingsItem<?>> items = (List) module.getActiveProcessings().stream()
				.map(this::mapToItem)
				.collect(Collectors.toList());
		// With no active processings, the page info shows an add-processing prompt with a plus
		// icon and a hint image. With at least one, both are null and only the list is shown.
		SettingsPageEntity page = new SettingsPageEntity(
				new SettingsPageInfo(items.isEmpty() ? V.L("Settings.PaymentSystem.AddProcessing", ExtendedIconType.PLUS_CIRCLE.getChar()) : null)
						.setAdditionalStyle("-tare")
						.setHintImage(items.isEmpty() ? DialogImage.INTERNET_BANKING_HINT : null),
				items);
		// The add button appears only while some processing is still available to add.
		if (!module.getAvailableProcessings().isEmpty()) {
			page.setFabAction(new DialogServerAction(new DialogActionInfo()
					.setSkin(new ButtonSkin("white", "blue", ExtendedIconType.PLUS)), (Runnable) this::addProcessing));
		}
		settingsManager.showSettingPage(page);
	}

	private RunnableSettingsItem mapToItem(PaymentSystemPlugin p) {
		// The lambda captures this plugin instance, so tapping the row edits exactly that
		// processing.
		return new RunnableSettingsItem(p.getReadableName(), () -> editProcessing(p))
				.setSkin(new IconSkin(p.getIcon(), null).setDimension(46, 46));
	}

	/**
	 * Dispatch is by runtime type. A plugin that is neither WebMoney nor NewPaySBP opens nothing,
	 * but the page is still rebuilt.
	 */
	private void editProcessing(PaymentSystemPlugin processing) {
		if (processing instanceof WebMoney) {
			webMoneyEditScenario.runWith((WebMoney) processing);
		}
		else if (processing instanceof NewPaySBP) {
			newPayEditScenario.runWith((NewPaySBP) processing);
		}
		refreshPage();
	}

	private void addProcessing() {
		// An empty Optional from the add scenario ends here with no edit and no refresh.
		addScenario.run().ifPresent(this::editProcessing);
	}

}
