/*
 * Supplies the printer-side hooks for the shared cash drawer test. executeSynced stores the
 * incoming StepResult and only then starts testCashDrawer, because loadCashDrawerModule and
 * finishScenario read that stored result. loadCashDrawerModule has to set printer before
 * isOpenDrawer or openDrawer can use it. The outcome is written back onto the same StepResult.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.SaveLogScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CashDrawerViaPrinterStepScenario;

/**
 * Cash drawer test on devices whose drawer is wired to the printer: the drawer is opened and read
 * through the printer plugin that the fiscal module steps started.
 */
public class CashDrawerViaPrinterStepScenarioImpl extends CashDrawerTestCommon implements CashDrawerViaPrinterStepScenario {

	private FiscalPrinterPlugin printer;
	private StepResult params;

	@Use
	SaveLogScenario saveLog;
	@Use
	ShutdownScenario shutdown;

	@Override
	public void executeSynced(StepResult params) {
		this.params = params;
		testCashDrawer();
	}

	@Override
	void loadCashDrawerModule() {
		// With no plugin on FM15 the test stops at once, instead of failing later on a null
		// printer inside isOpenDrawer.
		printer = params.getFM15().getPlugin();
		if (printer == null) {
			throw new IllegalStateException("Фискальный модуль не найден");
		}
	}

	@Override
	boolean isOpenDrawer() throws Exception {
		return printer.isMoneyDrawerOpen();
	}

	@Override
	void openDrawer() throws Exception {
		printer.openMoneyDrawer();
	}

	@Override
	void saveLog() {
		saveLog.run();
	}

	@Override
	void shutDown() {
		shutdown.serviceModeNow(ExitReason.ERROR_DIALOG);
	}

	@Override
	void finishScenario(Boolean result) {
		// A null outcome completes with null; otherwise setCashDrawer records it and returns the
		// same shared StepResult.
		completeScenario(result == null ? null : params.setCashDrawer(result));
	}
}
