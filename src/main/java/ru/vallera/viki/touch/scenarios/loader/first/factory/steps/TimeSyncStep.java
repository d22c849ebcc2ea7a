/*
 * Factory step that forces a clock sync through TimeService and, when the call returns false,
 * throws a FactoryStepException that the one-argument constructor marks repeatable.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.touch.scenarios.loader.first.factory.FactoryStepException;
import ru.cynelin.start.services.time.TimeService;

/**
 * Synchronizes the system clock with the time server.
 */
public class TimeSyncStep extends AbstractStep {

	public TimeSyncStep() {
		super("Синхронизация времени");
	}

	@Override
	public StepResult subAction(StepResult result) {
		if (!VikiBundleManager.getBean(TimeService.class).forceTimeSync()) {
			throw new FactoryStepException("Не удалось синхронизировать время");
		}
		return result;
	}
}
