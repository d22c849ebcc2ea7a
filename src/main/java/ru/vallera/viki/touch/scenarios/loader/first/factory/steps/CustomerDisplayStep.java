/*
 * Wraps the customer display scenario as a factory step that is offered only when DeviceInfo
 * reports a customer display, whatever the previous step returned.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.scenarios.loader.first.factory.CustomerDisplayStepScenario;

/**
 * Customer display test, on devices that have one.
 */
public class CustomerDisplayStep extends AbstractStep {

	public CustomerDisplayStep(CustomerDisplayStepScenario scenario) {
		super(scenario, "Дисплей покупателя");
	}

	@Override
	public boolean isAvailable(StepResult previousStepResult) {
		return DeviceInfo.getInfo().hasCustomerDisplay();
	}
}
