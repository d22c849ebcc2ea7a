/*
 * Builds a journal report of type ReportType.ALCO over a date range the user picks, and passes the
 * resulting file to the export scenario. executeSynced runs SelectDateRangeScenario first and
 * reaches loadByDateRange only when a range comes back. The CheckService and USBStorageDaemon
 * fields are set by callbacks registered in init, so init has to have run and both callbacks must
 * have fired before a report is built. Each path ends the scenario: right after export, on an
 * empty selection, or from the error dialog's close action.
 */
package ru.vallera.viki.touch.scenarios.reports;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.AlcoReportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.core.utils.ReportRangeDate;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

public class AlcoReportScenarioImpl implements AlcoReportScenario {

    private static final Logger log = LoggerFactory.getLogger(AlcoReportScenarioImpl.class);

    private CheckService checkService;
    private USBStorageDaemon usbStorageDaemon;

    @UI
    private DialogManager dialogManager;
    @Use
    private SelectDateRangeScenario selectDateRangeScenario;
    @Use
    private ExportScenario exportScenario;

    @Override
    public void init() {
        // Both fields stay null until the bean or daemon becomes available, because the lambdas
        // assign them only when they are called.
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, s -> checkService = s);
        DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
    }

    @Override
    public void executeSynced() {
        Optional<ReportRangeDate> reportRangeDate = selectDateRangeScenario.run();
        if (reportRangeDate.isPresent()) {
            loadByDateRange(reportRangeDate.get());
        } else {
            completeScenario();
        }
    }

    private void loadByDateRange(ReportRangeDate result) {
        dialogManager.showSpinner(VikiLang.getString("Export.AlcoholJournal.SpinnerMessage"));
        try {
            // The report goes under the USB root for ReportType.ALCO. The viki ReportRangeDate is
            // rebuilt as the ru.cynelin.reports type that CheckService takes, with the same from
            // and to values.
            Path path = checkService
                    .makeAlcoJournalToExcel(usbStorageDaemon.getRootForReport(ReportType.ALCO), ru.cynelin.reports.ReportRangeDate.of(result.getFrom(), result.getTo()));
            exportScenario.runWith(new Report(ReportType.ALCO, path));
            completeScenario();
        } catch (Exception e) {
            log.error("Exception on export alco report", e);
            // Any failure, including a field that init has not yet filled, is logged and shown
            // with its message. completeScenario runs only when that dialog closes.
            dialogManager.showDialog(DialogsExport.getErrorDialog(e.getMessage(), this::completeScenario));
        }
    }

}
