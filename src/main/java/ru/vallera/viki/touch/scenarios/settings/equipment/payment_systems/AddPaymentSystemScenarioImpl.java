/*
 * Shows the payment module's available processings as a radio selection with icons, marking
 * preSelected. Confirming adds the chosen processing to the module and completes with it. With no
 * processings, a notice replaces the select box. Cancelling, closing that notice, or closing the
 * error after a failed addition each completes with no result.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems;

import java.util.List;
import java.util.stream.Collectors;

import gwt.material.design.client.constants.IconPosition;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.AddPaymentSystemScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Lets the user pick one of the processings not yet added (the given one marked) and adds it to the payment system
 * module. Completes with the added processing; cancel or a refused addition gives no result.
 */
public class AddPaymentSystemScenarioImpl implements AddPaymentSystemScenario {

	@UI
	private DialogManager dialogManager;

	private PaymentSystem module;

	@Override
	public void init() {
		// The module is assigned by callback once the PaymentSystem bean is available.
		VikiBundleManager.getBeanWhenAvailable(PaymentSystem.class, it -> module = it);
	}

	@Override
	public void executeSynced(PaymentSystemPlugin preSelected) {
		// p == preSelected compares references, so only that very object is marked; an equal but
		// distinct plugin, or null, marks nothing.
		List<RadioSettingsItem<PaymentSystemPlugin>> items = module.getAvailableProcessings().stream()
				.map(p -> new RadioSettingsItem<>(p.getReadableName(), p, p == preSelected)
						.setSkin(new IconSkin(p.getIcon(), null).setIconPosition(IconPosition.RIGHT).setDimension(46, 46)))
				.collect(Collectors.toList());
		// With nothing to offer no select box opens; the notice alone ends the scenario without a
		// result.
		if (items.isEmpty()) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Settings.PaymentSystem.ComingSoon"), this::completeScenarioVoidResult));
			return;
		}
		// Each item's id is the plugin object itself, cast back when confirmed.
		dialogManager.showSelectBox(new SelectBoxEntity<>(items, V.L("Settings.PaymentSystem.Select"), V.L("Common.Buttons.Confirm"))
				.setCloseAction(new DialogServerAction(new DialogActionInfo().setText(V.L("Common.Buttons.Cancel")),
						(Runnable) this::completeScenarioVoidResult))
				.setConfirmConsumer(item -> addProcessing((PaymentSystemPlugin) item.getId())));
	}

	private void addProcessing(PaymentSystemPlugin plugin) {
		try {
			// completeScenario is reached only if addProcessing returns normally; otherwise the
			// error dialog, titled with the plugin's name, ends the scenario with no result.
			module.addProcessing(plugin);
			completeScenario(plugin);
		} catch (Exception e) {
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(plugin.getReadableName(), e.getMessage(), this::completeScenarioVoidResult));
		}
	}
}
