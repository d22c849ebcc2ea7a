package ru.vallera.viki.touch.scenarios.acceptance.egais;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.ExportWaybillTo1CScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Writes an accepted waybill as a 1C (Frontol) exchange file to the exchange folder and offers it
 * through the common export scenario.
 */
public class ExportWaybillTo1CScenarioImpl implements ExportWaybillTo1CScenario {
	private static final Logger log = LoggerFactory.getLogger(ExportWaybillTo1CScenarioImpl.class);

	private CheckService checkService;

	@UI DialogManager dialogs;

	@Use private ExportScenario exportScenario;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, s -> checkService = s);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		Path saved;
		try {
			dialogs.showSpinner(V.L("Export.Waybill.Spinner"));
			saved = checkService.makeWaybillForExternalSystem(ReportType.WAYBILL_1C.getPathToSave(), wayBill);
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsExport.getErrorDialog(ReportType.WAYBILL_1C.getErrorTitle(), e.getMessage(), this::completeScenario));
			return;
		}
		exportScenario.runWith(new Report(ReportType.WAYBILL_1C, saved));
		completeScenario();
	}
}
