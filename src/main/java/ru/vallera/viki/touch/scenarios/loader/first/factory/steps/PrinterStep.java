/*
 * Wraps the test print scenario as a factory step that is offered only when DeviceInfo reports a
 * printer, regardless of the previous step's result.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.scenarios.loader.first.factory.PrinterStepScenario;

/**
 * Test print, on devices with a printer.
 */
public class PrinterStep extends AbstractStep {

	public PrinterStep(PrinterStepScenario scenario) {
		super(scenario, "Тестовая печать");
	}

	@Override
	public boolean isAvailable(StepResult previousStepResult) {
		return DeviceInfo.getInfo().hasPrinter();
	}
}
