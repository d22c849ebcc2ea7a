package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.ExportRestActToExcelScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.core.utils.ReportRangeDate;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

/**
 * Exports the archived rests acts of a date range the user picks to an Excel book (RestActsExcelExport
 * through the check service), then hands the file to the export scenario.
 */
public class ExportRestActToExcelScenarioImpl implements ExportRestActToExcelScenario {

    private static final Logger log = LoggerFactory.getLogger(ExportRestActToExcelScenarioImpl.class);

    private CheckService checkService;
    private USBStorageDaemon usbStorageDaemon;

    @UI
    private DialogManager dialogs;
    @Use
    private SelectDateRangeScenario selectDateRangeScenario;
    @Use
    private ExportScenario exportScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, s -> checkService = s);
        DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
    }

    @Override
    public void executeSynced(Map<String, EgaisRestsAct> acts) {
        Optional<ReportRangeDate> range = selectDateRangeScenario.run();
        if (!range.isPresent()) {
            completeScenario();
            return;
        }
        dialogs.showSpinner(V.L("Common.WaitPlease"));
        try {
            Path path = checkService.makeRestActsToExcel(usbStorageDaemon.getRootForReport(ReportType.REST_ACTS), acts,
                    range.get().getFrom(), range.get().getTo());
            exportScenario.runWith(new Report(ReportType.REST_ACTS, path));
            completeScenario();
        } catch (Exception e) {
            log.error("Exception on export rest acts", e);
            dialogs.showDialog(DialogsExport.getErrorDialog(ReportType.REST_ACTS.getErrorTitle(), e.getMessage(), this::completeScenario));
        }
    }
}
