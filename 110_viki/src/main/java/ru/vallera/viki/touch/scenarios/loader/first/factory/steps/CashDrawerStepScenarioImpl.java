/*
 * Supplies the device-specific hooks used by the cash drawer test in CashDrawerTestCommon: loading
 * the drawer, reading its sensor, opening it, saving logs and shutting down. executeSynced stores
 * the step result and starts the test, which reports back through finishScenario.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.mockito.Mockito;

import ru.vallera.pos.CashException;
import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.cashdrawer.CashDrawer;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.SaveLogScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.CashDrawerStepScenario;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.cynelin.utils.DebugUtils;

public class CashDrawerStepScenarioImpl extends CashDrawerTestCommon implements CashDrawerStepScenario {
	private CashDrawer viki;
	private StepResult params;

	@Use
	SaveLogScenario saveLog;

	@Use
	ShutdownScenario shutdown;

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.SKIP;
	}

	@Override
	public void executeSynced(StepResult params) {
		this.params = params;
		testCashDrawer();
	}

	@Override
	void loadCashDrawerModule() throws CashException {
		PluginsLoader<CashDrawer> pluginsLoader = new PluginsLoader<>("cashDrawer");
		// In develop mode a Mockito mock stands in for the drawer: it reports the drawer open when
		// the file "test" in the working directory has at least one line, and Files.readAllLines
		// throws if that file is missing.
		if (DebugUtils.isDevelopMode()) {
			viki = Mockito.mock(CashDrawer.class);
			Mockito.when(viki.isOpenDrawer()).thenAnswer((invocationOnMock) -> Files.readAllLines(Paths.get("test")).size() > 0);
		} else {
			// Otherwise the "viki" plugin is loaded from the cashDrawer plugins and started before
			// use.
			viki = pluginsLoader.loadPlugin("viki");
			viki.start();
		}
	}

	@Override
	boolean isOpenDrawer() {
		return viki.isOpenDrawer();
	}

	@Override
	void openDrawer() {
		viki.openDrawer();
	}

	@Override
	void saveLog() {
		saveLog.run();
	}

	@Override
	void shutDown() {
		// Switches to service mode with ERROR_DIALOG as the exit reason.
		shutdown.serviceModeNow(ExitReason.ERROR_DIALOG);
	}

	@Override
	void finishScenario(Boolean result) {
		// A null outcome completes with null and leaves params untouched; otherwise the drawer
		// outcome is stored on params.
		if (result == null)
			completeScenario(null);
		else
			completeScenario(params.setCashDrawer(result));
	}
}
