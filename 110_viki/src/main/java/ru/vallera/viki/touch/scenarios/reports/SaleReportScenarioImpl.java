/*
 * Exports a sales or orders report for a range chosen through SelectReportRangeScenario, which is
 * either a date range or a range of shift numbers, and hands the file to ExportScenario.
 * executeSynced picks loadByDateRange or loadByShiftRange by the kind of range. Both call
 * makeSaleReportToExcel when reportType.isSales() and makeOrdersReportToExcel otherwise, writing
 * under the USB root for that report type. CheckService and USBStorageDaemon arrive through
 * callbacks registered in init. selectFnNumber is passed to CheckService as a callback, so
 * building a report may stop to ask the user to pick one of several numbers.
 */
package ru.vallera.viki.touch.scenarios.reports;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.reports.SaleReportScenario;
import ru.vallera.viki.core.scenarios.reports.SelectFnNumberScenario;
import ru.vallera.viki.core.scenarios.reports.SelectReportRangeScenario;
import ru.vallera.viki.core.utils.ReportRange;
import ru.vallera.viki.core.utils.ReportRangeDate;
import ru.vallera.viki.core.utils.ReportRangeLong;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.VikiLang;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

public class SaleReportScenarioImpl implements SaleReportScenario {

    private static final Logger log = LoggerFactory.getLogger(SaleReportScenarioImpl.class);

    @Use
    private ExportScenario exportScenario;
    @Use
    private SelectReportRangeScenario selectReportRange;
    @Use
    private SelectFnNumberScenario selectFnNumberScenario;

    private CheckService checkService;
    private USBStorageDaemon usbStorageDaemon;
    @UI
    private DialogManager dialogManager;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, s -> checkService = s);
        DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
    }

    @Override
    public void executeSynced(ReportType reportType) {
        Optional<ReportRange> result = selectReportRange.run();
        if (result.isPresent()) {
            ReportRange reportRange = result.get();
            // isDateRange decides the cast: a date range must be a ReportRangeDate, and anything
            // else is treated as a ReportRangeLong of shift numbers.
            if (reportRange.isDateRange()) {
                loadByDateRange((ReportRangeDate) reportRange, reportType);
            } else {
                loadByShiftRange((ReportRangeLong) reportRange, reportType);
            }
        } else {
            // An empty selection ends the scenario without building anything.
            completeScenario();
        }
    }

    private void loadByShiftRange(ReportRangeLong result, ReportType reportType) {
        dialogManager.showSpinner(VikiLang.getString("Export.Report.SpinnerMessage"));
        try {
            // For shifts, both report kinds get the same arguments: the USB root, the number
            // chooser and a ru.cynelin.reports.ReportRangeLong rebuilt from the from and to
            // values.
            Path path = reportType.isSales()
                    ? checkService
                    .makeSaleReportToExcel(usbStorageDaemon.getRootForReport(reportType), this::selectFnNumber, new ru.cynelin.reports.ReportRangeLong(result.getFrom(), result.getTo()))
                    : checkService
                            .makeOrdersReportToExcel(usbStorageDaemon.getRootForReport(reportType), this::selectFnNumber,
                                    new ru.cynelin.reports.ReportRangeLong(result.getFrom(), result.getTo()));
            // A null path means nothing was written. The user sees a fixed error message, and the
            // scenario ends when that dialog closes.
            if (path != null) {
                exportScenario.runWith(new Report(reportType, path));
                completeScenario();
            } else {
                dialogManager.showDialog(DialogsExport.getErrorDialog("Отчет не сохранен", this::completeScenario));
                log.error("Report file is null");
            }
        } catch (Exception e) {
            log.error("Error on save sale/order report", e);
            // Exceptions from report building or export are logged, and their message is shown.
            // The scenario completes only from that dialog's close action.
            dialogManager.showDialog(DialogsExport.getErrorDialog(e.getMessage(), this::completeScenario));
        }
    }

    private void loadByDateRange(ReportRangeDate result, ReportType reportType) {
        try {
            dialogManager.showSpinner(VikiLang.getString("Export.Report.SpinnerMessage"));
            // Here the orders report also receives the purchases that CheckService finds by
            // creation date for the same from and to dates. The spinner is shown inside the try.
            Path path = reportType.isSales()
                    ? checkService
                    .makeSaleReportToExcel(usbStorageDaemon.getRootForReport(reportType), this::selectFnNumber, ru.cynelin.reports.ReportRangeDate.of(result.getFrom(), result.getTo()))
                    : checkService
                            .makeOrdersReportToExcel(usbStorageDaemon.getRootForReport(reportType), this::selectFnNumber,
                                    ru.cynelin.reports.ReportRangeDate.of(result.getFrom(), result.getTo()), checkService.getPurchasesByDateCreate(result.getFrom(), result.getTo()));
            // Here the file must also exist on disk before export. A null path and a missing file
            // both lead to the same error dialog.
            if (path != null && Files.exists(path)) {
                exportScenario.runWith(new Report(reportType, path));
                completeScenario();
            } else {
                dialogManager.showDialog(DialogsExport.getErrorDialog("Отчет не сохранен", this::completeScenario));
                log.error("Report file is null");
            }
        } catch (Exception e) {
            log.error("Error on save sale/order report", e);
            dialogManager.showDialog(DialogsExport.getErrorDialog(e.getMessage(), this::completeScenario));
        }
    }

    private String selectFnNumber(Collection<String> fnNumbers) {
        // Called by CheckService with the candidate numbers. An empty result from
        // SelectFnNumberScenario becomes null, which is what the callback returns when nothing is
        // chosen.
        return selectFnNumberScenario.runWith(fnNumbers).orElse(null);
    }

}
