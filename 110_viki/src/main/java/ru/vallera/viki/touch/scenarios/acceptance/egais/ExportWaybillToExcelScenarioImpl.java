package ru.vallera.viki.touch.scenarios.acceptance.egais;

import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.reports.ReportRangeDate;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.ExportWaybillToExcelScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeParam;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Exports the archived waybills of a date range the operator picks to an xlsx in the export folder
 * and offers it through the common export scenario. An empty range is refused by the check service.
 */
public class ExportWaybillToExcelScenarioImpl implements ExportWaybillToExcelScenario {
	private static final Logger log = LoggerFactory.getLogger(ExportWaybillToExcelScenarioImpl.class);

	private CheckService checkService;

	@UI DialogManager dialogs;

	@Use private SelectDateRangeScenario selectDateRangeScenario;
	@Use private ExportScenario exportScenario;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, s -> checkService = s);
	}

	@Override
	public void executeSynced(Map<String, EgaisWayBill> wayBills) {
		selectDateRangeScenario.runWith(new SelectDateRangeParam("", false)).ifPresentOrElse(range -> {
			Path saved;
			try {
				dialogs.showSpinner(V.L("Export.Waybills.Spinner"));
				saved = checkService.makeWaybillsToExcel(ReportType.WAYBILLS_EXCEL.getPathToSave(), wayBills,
						ReportRangeDate.of(range.getFrom(), range.getTo()));
			} catch (Exception e) {
				log.error("", e);
				dialogs.showDialog(DialogsExport.getErrorDialog(ReportType.WAYBILLS_EXCEL.getErrorTitle(), e.getMessage(), this::completeScenario));
				return;
			}
			exportScenario.runWith(new Report(ReportType.WAYBILLS_EXCEL, saved));
			completeScenario();
		}, this::completeScenario);
	}
}
