/*
 * A new exporter gets one record per position of the act, passed together with the act. It stores
 * the book under the daemon's root for the RESTS_INVENTORY report type, with a name built from the
 * act number and date. The resulting Report goes to the export scenario, and then this scenario
 * completes. Any exception is logged and shown in the export error dialog, and closing that dialog
 * completes the scenario.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.inventory;

import java.nio.file.Path;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.service.start.RestActsExcelExport;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory.RestsInventoryExportScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

/**
 * Exports the positions of one inventory act to an Excel book (RestActsExcelExport, a row per
 * position), then hands the file to the export scenario.
 */
public class RestsInventoryExportScenarioImpl implements RestsInventoryExportScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsInventoryExportScenarioImpl.class);

    /**
     * Set from init once the daemon manager has the daemon; it holds null before that.
     */
    private USBStorageDaemon usbStorageDaemon;

    @UI
    private DialogManager dialogs;
    @Use
    private ExportScenario exportScenario;

    @Override
    public void init() {
        DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
    }

    @Override
    public void executeSynced(EgaisRestsAct act) {
        dialogs.showSpinner(V.L("Common.WaitPlease"));
        try {
            RestActsExcelExport export = new RestActsExcelExport();
            // Records are added in the iteration order of the act's position map.
            act.getPositions().values().forEach(position -> export.addRecord(act, position));
            // For act number 12 the name is inventory_12_, then the act date as four-digit year,
            // two-digit month and two-digit day, then .xlsx.
            String fileName = "inventory_" + act.getNumber() + "_" + act.getDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".xlsx";
            Path path = export.store(usbStorageDaemon.getRootForReport(ReportType.RESTS_INVENTORY), fileName);
            exportScenario.runWith(new Report(ReportType.RESTS_INVENTORY, path));
            completeScenario();
        } catch (Exception e) {
            log.error("Exception on export inventory act", e);
            dialogs.showDialog(DialogsExport.getErrorDialog(ReportType.RESTS_INVENTORY.getErrorTitle(), e.getMessage(), this::completeScenario));
        }
    }
}
