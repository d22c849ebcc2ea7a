package ru.vallera.viki.core.scenarios.loader.first.factory;

import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.AbstractStep;
import ru.vallera.viki.touch.scenarios.loader.first.factory.steps.StepResult;

/**
 * A factory test step that failed: the result it started from, the step, and the error.
 */
public class FactoryStepParams {
	private final StepResult result;
	private final AbstractStep step;
	private final Throwable error;

	public FactoryStepParams(StepResult result, AbstractStep step, Throwable error) {
		this.result = result;
		this.step = step;
		this.error = error;
	}

	/**
	 * The same step and result with another error.
	 */
	public FactoryStepParams withError(Throwable error) {
		return new FactoryStepParams(result, step, error);
	}

	public StepResult getResult() {
		return result;
	}

	public AbstractStep getStep() {
		return step;
	}

	public Throwable getError() {
		return error;
	}
}
