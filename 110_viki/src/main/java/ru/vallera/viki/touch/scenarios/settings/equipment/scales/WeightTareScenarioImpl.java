/*
 * Produces a Tare from a name and a weight; a null name is asked for first with a non-blank check,
 * and cancelling ends with no result. With enabled scales a weight dialog follows live readings
 * through the ScalesEventListener callbacks; otherwise, or on request, a manual dialog takes the
 * weight. Completing with a tare puts the scales back in idle mode.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.scales;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.Tare;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.WeightMode;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.ScalesEventListener;
import ru.vallera.viki.core.scenarios.common.input.InputStringParam;
import ru.vallera.viki.core.scenarios.common.input.InputStringScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.WeightTareScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight.ScalesWeightDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Сценарий взвешивания тары: вес снимается с весов (или вводится вручную), результат — тара с
 * переданным именем; без имени (новая тара) имя спрашивается первым.
 */
public class WeightTareScenarioImpl implements WeightTareScenario, ScalesEventListener {

	@UI
	private DialogManager dialogManager;
	@Use
	private InputStringScenario inputStringScenario;

	private Scales scales;
	/**
	 * Set by showScales and cleared by showManual, a completed tare and each new run; the
	 * callbacks touch the dialog only while it is set, and volatile makes each change visible to a
	 * callback on another thread.
	 */
	private volatile ScalesWeightDialogEntity dialog;
	private String name;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(Scales.class, it -> scales = it);
	}

	@Override
	public void executeSynced(String tareName) {
		dialog = null;
		name = tareName != null ? tareName : inputStringScenario.runWith(
				new InputStringParam(V.L("Settings.Scales.RenameTare"), StringUtils::isNotBlank, ShowKeyboardTask.stringTask(KeyboardLayout.RU)))
				.orElse(null);
		if (name == null) {
			completeScenarioVoidResult();
		} else if (scales != null && scales.isEnabled()) {
			showScales();
		} else {
			showManual(false);
		}
	}

	private void showScales() {
		// The zero button is passed only for interactive scales; the manual button opens the
		// manual dialog with a way back to the scales.
		dialog = DialogsSettings.inputTareFromScales(this::confirm, scales.isInteractive() ? this::setZero : null,
				() -> showManual(true), this::completeScenarioVoidResult);
		dialogManager.showDialog(dialog);
		try {
			// The first reading is pulled at once so the dialog is filled before any weight event
			// arrives; a failure here shows as a scales error inside the dialog.
			scales.setWeightMode(WeightMode.WEIGHT);
			onWeightChanged(scales.getWeight());
		} catch (Exception e) {
			onScalesError(e.getMessage());
		}
	}

	private void showManual(boolean canReturnToScales) {
		dialog = null;
		dialogManager.showDialog(DialogsSettings.inputTareManual(this::confirm, canReturnToScales ? this::showScales : null,
				this::completeScenarioVoidResult));
	}

	private void setZero() {
		try {
			scales.setZero();
		} catch (Exception e) {
			onScalesError(e.getMessage());
		}
	}

	/**
	 * The weight is in grams, as both dialogs give it.
	 */
	private void confirm(Long weight) {
		completeScenario(new Tare(name, weight.intValue()));
	}

	@Override
	public void completeScenario(Tare result) {
		dialog = null;
		// Idle mode is set under the same test that decided whether the scales dialog was shown.
		if (scales != null && scales.isEnabled()) {
			scales.setWeightMode(WeightMode.IDLE);
		}
		WeightTareScenario.super.completeScenario(result);
	}

	@Override
	public void onWeightChanged(WeightInfo weightInfo) {
		if (dialog != null && weightInfo != null) {
			dialog.getAccumulator().onChangeWeight(weightInfo);
			// A weight of 0 or below shows the zero-weight hint and the empty-scales image;
			// zeroing is enabled only on a stable reading.
			dialog.setHint(weightInfo.getWeight() > 0 ? "" : V.L("Purchase.AddPosition.ZeroWeightHint"));
			dialog.setImage(weightInfo.getWeight() > 0 ? "scales" : "scales_empty");
			dialog.setZeroEnabled(weightInfo.isStable());
		}
	}

	@Override
	public void onScalesError(String message) {
		if (dialog != null) {
			dialog.setHint(message);
			dialog.setImage("scales_error");
			// A fresh WeightInfo replaces the last reading in the accumulator, and zeroing stays
			// off until a new reading arrives.
			dialog.getAccumulator().onChangeWeight(new WeightInfo());
			dialog.setZeroEnabled(false);
		}
	}
}
