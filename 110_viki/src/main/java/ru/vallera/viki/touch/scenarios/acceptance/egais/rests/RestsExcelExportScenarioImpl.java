/*
 * The USB storage daemon gives the root for the RESTS report type. The bridge writes the book
 * there and returns its path, and a Report built from that type and path goes to the export
 * scenario before this scenario completes. Both collaborators are set asynchronously from init.
 * Any exception is logged and shown in the export error dialog, titled with the report type's
 * error title; closing that dialog completes the scenario.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsExcelExportScenario;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

/**
 * Exports the stored EGAIS rests (warehouse and sales room sheets) to an Excel book through the
 * EGAIS bridge, then hands the file to the export scenario.
 */
public class RestsExcelExportScenarioImpl implements RestsExcelExportScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsExcelExportScenarioImpl.class);

    private EgaisBridge egais;
    /**
     * Set when the daemon manager reports the daemon available; until then it holds null.
     */
    private USBStorageDaemon usbStorageDaemon;

    @UI
    private DialogManager dialogs;
    @Use
    private ExportScenario exportScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, b -> egais = b);
        DaemonManager.getWhenAvailable(USBStorageDaemon.class, daemon -> usbStorageDaemon = daemon);
    }

    @Override
    public void executeSynced() {
        // Shown before the try, so the spinner covers the whole export and a failure dialog is
        // shown over it.
        dialogs.showSpinner(V.L("Common.WaitPlease"));
        try {
            Path path = egais.excelExportRest(usbStorageDaemon.getRootForReport(ReportType.RESTS));
            exportScenario.runWith(new Report(ReportType.RESTS, path));
            completeScenario();
        } catch (Exception e) {
            log.error("Exception on export rests", e);
            dialogs.showDialog(DialogsExport.getErrorDialog(ReportType.RESTS.getErrorTitle(), e.getMessage(), this::completeScenario));
        }
    }
}
