/*
 * Runs weighing for a product. It shows the scales dialog, puts the scales in WEIGHT mode and
 * pushes each reading or error to the dialog and the customer display through the onWeightChanged
 * and onScalesError callbacks. Zero and tare buttons are offered only for interactive scales, and
 * manual entry only to users with MANUAL_INPUT_WEIGHT. Manual entry nests EnterWeightScenario and
 * may return to this dialog. Confirmation can subtract a configured tare before the result is
 * returned. The dialog and params fields are shared between the execution and these callbacks.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.Tare;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.WeightMode;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.pos.settings.ScalesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.purchase.products.EnterWeightScenario;
import ru.vallera.viki.core.scenarios.purchase.products.InputWeightParams;
import ru.vallera.viki.core.scenarios.purchase.products.ScalesWeightScenario;
import ru.vallera.viki.core.scenarios.purchase.products.WeightResult;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.weight.ScalesWeightDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;

public class ScalesWeightScenarioImpl implements ScalesWeightScenario, IdleEventListener {
	/**
	 * volatile makes a newly built dialog visible to any thread that delivers weight callbacks. It
	 * stays null until the first execution, which is why the callbacks check it.
	 */
	private volatile ScalesWeightDialogEntity dialog;
	private Scales scales;
	private ScalesSettings scalesSettings;
	private CustomerDisplay customerDisplay;
	/**
	 * onWeightChanged reads this whenever a customer display exists, so it must be set before the
	 * scales start reporting.
	 */
	private InputWeightParams params;
	private CheckService checkService;
	private VikiUserService users;
	@UI
	private DialogManager dialogManager;
	@Use
	private EnterWeightScenario enterWeightScenario;

	public ScalesWeightScenarioImpl() {
	}

	@Override
	public void init() {
		this.scalesSettings = (ScalesSettings) SettingsManager.getSettings(ScalesSettings.class);
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> this.checkService = it);
		VikiBundleManager.getBeanWhenAvailable(Scales.class, it -> this.scales = it);
		VikiBundleManager.getBeanWhenAvailable(CustomerDisplay.class, it -> this.customerDisplay = it);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, vikiUserService -> this.users = vikiUserService);
	}

	@Override
	public void executeSynced(InputWeightParams params) {
		this.params = params;
		// For an action that is not offered, null is passed in place of its callback.
		dialog = DialogsPurchase.inputWeightFromScales(params.getProductName(), params.getPrice(), params.getMeasureName(), params.getExecButtonCaption(), this::confirm,
				scales != null && scales.isInteractive() ? this::setZero : null,
				scales != null && scales.isInteractive() ? this::setTare : null,
				users.checkUserRight(VikiRight.MANUAL_INPUT_WEIGHT) ? this::manualWeight : null,
				this::completeScenarioVoidResult);
		dialogManager.showDialog(dialog);
		// The weight carried in params is shown first. Then a fresh reading is taken after
		// switching to WEIGHT mode, and a failure in either step puts the dialog into its error
		// state.
		onWeightChanged(params.getWeightInfo());
		if(scales != null) {
			try {
				scales.setWeightMode(WeightMode.WEIGHT);
				onWeightChanged(scales.getWeight());
			} catch (Exception e) {
				onScalesError(e.getMessage());
			}
		}
	}

	// Ввод веса вручную через вложенный сценарий.
	private void manualWeight() {
		// An empty Optional becomes null, which takes the else branch and completes with a null
		// weight. A return of -1 from EnterWeightScenario re-shows this dialog.
		Long result = enterWeightScenario.runWith(params).orElse(null);
		// Результат <= 0 означает возврат к взвешиванию: переотображаем диалог весов. Иначе возвращаем введенный вес.
		if(result != null && result <= 0) {
			try {
				dialogManager.showDialog(dialog);
				// Включаем режим взвешивания и обновляем показания
				if(scales != null) {
					scales.setWeightMode(WeightMode.WEIGHT);
					WeightInfo weightInfo = scales.getWeight();
					// If the scales return no reading, the weight already held in params is shown
					// again.
					if(weightInfo != null) params.setWeightInfo(weightInfo);
					onWeightChanged(params.getWeightInfo());
				}
			} catch (Exception e) {
				onScalesError(e.getMessage());
			}
		} else {
			completeScenario(new WeightResult(result, false));
		}
	}

	@Override
	public void completeScenarioVoidResult() {
		if(scales != null) scales.setWeightMode(WeightMode.IDLE);
		completeScenario(null);
	}

	@Override
	public void completeScenario(WeightResult result) {
		// Обновляем кастомер дисплей: приветствие, если чека нет, иначе последняя позиция чека.
		if(customerDisplay != null) {
			PurchaseEntity check = checkService.getCheck();
			if(check == null) customerDisplay.welcomeNotification();
			else {
				// The last position is the one with the highest number. A check with no positions
				// passes null to addPositionEnd.
				PositionEntity position = check.getPositions().stream().max(Comparator.comparing(PositionEntity::getNumber)).orElse(null);
				customerDisplay.addPositionEnd(position, check);
			}
		}
		ScalesWeightScenario.super.completeScenario(result);
	}

	private void confirm(Long weight) {
		// Tare choice is offered only when tare use is on in the settings and the list is not
		// empty.
		List<Tare> tareList = scalesSettings.isUseTare() ? scalesSettings.getTareList() : Collections.emptyList();
		if(scales != null) scales.setWeightMode(WeightMode.IDLE);
		if(tareList.isEmpty()) {
			completeScenario(new WeightResult(weight));
		} else {
			// Each tare option completes with net weight = weight minus tare. For a weight of 500,
			// a tare of 120 yields 380, while a tare of 500 is disabled and shows the forbidden
			// hint, because the weight must be strictly greater.
			dialogManager.showSelectBox(
					new SelectBoxEntity(
							tareList.stream().map(tare -> new RunnableSettingsItem(tare.toString(),
									() -> completeScenario(new WeightResult(weight - tare.getWeight())))
									.setEnabled(weight > tare.getWeight()).setDescription(weight <= tare.getWeight() ? V.L("Purchase.AddPosition.SelectTare.Forbidden") : "")
							).collect(Collectors.toList()),
							new SelectBoxInfo(V.L("Purchase.AddPosition.SelectTare")),
							this::completeScenarioVoidResult
					)
							.setConfirmAction(new DialogServerAction(() -> completeScenario(new WeightResult(weight)), V.L("Common.Buttons.WithoutTare")))
							.setCloseAction(new DialogServerAction(this::completeScenarioVoidResult, V.L("Common.Buttons.Cancel")))
			);
		}
	}

	/**
	 * A ScalesException shows an alert whose close action re-shows the weighing dialog. setZero
	 * below handles errors the same way.
	 */
	private void setTare() {
		try {
			if(scales != null) scales.setTare();
		} catch (ScalesException e) {
			dialogManager.showDialog(DialogsPurchase.alertScales(e.getMessage(), () -> dialogManager.showDialog(dialog)));
		}
	}

	private void setZero() {
		try {
			if(scales != null) scales.setZero();
		} catch (ScalesException e) {
			dialogManager.showDialog(DialogsPurchase.alertScales(e.getMessage(), () -> dialogManager.showDialog(dialog)));
		}
	}

	@Override
	public void onWeightChanged(WeightInfo weightInfo) {
		// Zero and tare become enabled only on a stable reading. A weight of 0 or less shows the
		// zero-weight hint and the empty-scales image.
		if(dialog != null && weightInfo != null) {
			dialog.getAccumulator().onChangeWeight(weightInfo);
			dialog.setHint(weightInfo.getWeight() > 0 ? "" : V.L("Purchase.AddPosition.ZeroWeightHint"));
			dialog.setImage(weightInfo.getWeight() > 0 ? "scales" : "scales_empty");
			dialog.setTareEnabled(weightInfo.isStable());
			dialog.setZeroEnabled(weightInfo.isStable());
		}
		if(customerDisplay != null) {
			// The customer display is updated even when the dialog is missing or the reading is
			// null.
			customerDisplay.weightPosition(params.getProductName(), params.getPrice(), weightInfo);
		}
	}

	@Override
	public void onScalesError(String message) {
		if(dialog != null) {
			dialog.setHint(message);
			dialog.setImage("scales_error");
			// A default-constructed WeightInfo replaces the last reading so no stale weight stays
			// on screen.
			dialog.getAccumulator().onChangeWeight(new WeightInfo());
			dialog.setTareEnabled(false);
			dialog.setZeroEnabled(false);
		}
	}
}
