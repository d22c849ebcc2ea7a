/*
 * Shows the manual weight-entry dialog for one product and ends the scenario in one of three ways:
 * with the entered value via completeScenario, with no result via completeScenarioVoidResult, or
 * with -1 via toScales. The scales are set to IDLE before the dialog opens. The button that
 * returns to weighing is offered only when a ScalesWeightScenario is already running and the
 * scales are present and enabled. The scales reference arrives asynchronously from init, so it may
 * still be null.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.WeightMode;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.purchase.products.EnterWeightScenario;
import ru.vallera.viki.core.scenarios.purchase.products.InputWeightParams;
import ru.vallera.viki.core.scenarios.purchase.products.ScalesWeightScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;

public class EnterWeightScenarioImpl implements EnterWeightScenario, IdleEventListener {
	@UI
	private DialogManager dialogManager;
	private Scales scales;
	
	public EnterWeightScenarioImpl() {
	}

	@Override
	public void init() {
		// The callback fills the field once the Scales bean appears, so every use below checks it
		// for null.
		VikiBundleManager.getBeanWhenAvailable(Scales.class, it -> this.scales = it);
	}

	@Override
	public void executeSynced(InputWeightParams params) {
		if(scales != null) scales.setWeightMode(WeightMode.IDLE);
		boolean fromScalesWeightScenario = ScenarioExecutionManager.isScenarioExists(ScalesWeightScenario.class);
		// Passing null instead of this::toScales means the dialog gets no return-to-scales action.
		dialogManager.showDialog(DialogsPurchase.inputWeightManual(params.getProductName(), params.getPrice(), params.getPrecision(), params.getMeasureName(), params.getExecButtonCaption(), this::completeScenario, fromScalesWeightScenario && scales != null && scales.isEnabled() ? this::toScales : null, this::completeScenarioVoidResult));
	}

	// Возврат к взвешиванию: завершаем ручной ввод с результатом -1.
	private void toScales() {
		ScenarioExecutionManager.complete(this, -1L);
	}

}
