/*
 * Chooses the update path at start-up and then reports any printer error. On Windows, when
 * fp.getInfo().useFN() is true and the firmware reports that it needs an upgrade,
 * cynelinUpdaterScenario runs. In every other case upgradeFirmware runs. Afterwards a non-null
 * fp.getErrorState() is added as a PRINTER_ERROR status, and the scenario completes.
 */
package ru.vallera.viki.touch.scenarios.loader;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.loader.CynelinUpdaterScenario;
import ru.vallera.viki.core.scenarios.loader.FiscalPrinterAvailableCheckingScenario;
import ru.vallera.viki.core.scenarios.loader.UpdateFirmwareScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.cynelin.header.status.InfoStatusItem;

public class FiscalPrinterAvailableCheckingScenarioImpl implements FiscalPrinterAvailableCheckingScenario {

	private FiscalPrinter fp;

	@Use
	private UpdateFirmwareScenario upgradeFirmware;

	@Use
	private CynelinUpdaterScenario cynelinUpdaterScenario;

	@UI
	private StatusManager statusManager;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, fiscalPrinter -> this.fp = fiscalPrinter);
	}

	@Override
	public void executeSynced() {
		if (DeviceInfo.getInfo().isWindows() && fp.getInfo().useFN() && fp.getInfo().getFirmware().isNeedUpgrade()) {
			cynelinUpdaterScenario.run();
		} else {
			upgradeFirmware.run();
		}

		// Read after the chosen scenario's run call returns, so it reflects the printer state at
		// that point.
		String errorStatus = fp.getErrorState();

		if (errorStatus != null) {
			statusManager.addStatus(InfoStatusItem.PRINTER_ERROR, errorStatus);
		}

		completeScenario();
	}
}
