package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.viki.core.base.Scenario;

/**
 * A step that is just the given scenario, run when the step is switched on.
 */
public class SimpleStep extends AbstractStep {

	private boolean available = true;

	public SimpleStep(Scenario<StepResult, StepResult> scenario, String name, String firstActionName) {
		super(scenario, name, firstActionName);
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public boolean isAvailable(StepResult previousStepResult) {
		return available;
	}
}
