/*
 * Factory test step for the cash drawer. It is offered when the device reports either a drawer of
 * its own or one wired to the printer. It passes the running StepResult to the matching scenario,
 * and the printer route wins when both flags are set.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.scenarios.loader.first.factory.CashDrawerStepScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CashDrawerViaPrinterStepScenario;

/**
 * Cash drawer test: through the printer when the drawer is wired to it, directly otherwise.
 */
public class CashDrawerStep extends AbstractStep {

	private final CashDrawerStepScenario cashDrawerTest;
	private final CashDrawerViaPrinterStepScenario cashDrawerViaPrinterTest;

	public CashDrawerStep(CashDrawerStepScenario cashDrawerTest, CashDrawerViaPrinterStepScenario cashDrawerViaPrinterTest) {
		super("Денежный ящик");
		this.cashDrawerTest = cashDrawerTest;
		this.cashDrawerViaPrinterTest = cashDrawerViaPrinterTest;
	}

	@Override
	public boolean isAvailable(StepResult previousStepResult) {
		return DeviceInfo.getInfo().hasCashDrawer() || DeviceInfo.getInfo().hasCashDrawerViaPrinter();
	}

	@Override
	public StepResult subAction(StepResult result) {
		// An empty Optional from the chosen scenario becomes null here.
		return (DeviceInfo.getInfo().hasCashDrawerViaPrinter() ? cashDrawerViaPrinterTest.runWith(result) : cashDrawerTest.runWith(result))
				.orElse(null);
	}
}
