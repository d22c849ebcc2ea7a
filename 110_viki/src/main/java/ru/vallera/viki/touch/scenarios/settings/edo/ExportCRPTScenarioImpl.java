/*
 * Lets the operator export fiscal documents from the fiscal printer to a file, for a range of
 * document numbers, and then passes that file to the generic export scenario. init obtains the
 * printer and cash settings. executeSynced makes sure a USB storage daemon exists, works out the
 * selectable range from the printer and shows a list dialog whose two actions both call doExport.
 * doExport shows a spinner, runs the printer export with text and percent callbacks, and on
 * success stores the range end so the next run starts after it. interrupt is wired to the
 * spinner's break button and sets a flag that the percent callback checks.
 */
package ru.vallera.viki.touch.scenarios.settings.edo;

import java.nio.file.Path;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputRangeScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.settings.edo.ExportCRPTScenario;
import ru.vallera.viki.core.utils.ReportRangeLong;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;

public class ExportCRPTScenarioImpl implements ExportCRPTScenario {

    private FiscalPrinter fp;
    @UI private DialogManager dialogManager;
    private USBStorageDaemon usbStorageDaemon;
    @Use private InputRangeScenario inputRangeScenario;
    @Use private ExportScenario exportScenario;
    private CashSettings cashSettings;
    /**
     * Set by interrupt and read in the percent callback; doExport resets it to false before each
     * export so an earlier interrupt does not cancel the next one.
     */
    private AtomicBoolean interrupted = new AtomicBoolean();
    /**
     * Spinner of the current export: doExport replaces it on every call, and both interrupt and
     * the export callbacks act on whichever instance is stored here.
     */
    private SpinnerEntity spinner;

    @Override
    public void init() {
        // fp is assigned in a callback once the printer bean becomes available; executeSynced
        // dereferences it, so it relies on that having happened first.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, f -> fp = f);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public void executeSynced() {
        // Reuses a daemon the manager already has, otherwise creates and starts one; either way it
        // is cached in the field for later runs.
        if (usbStorageDaemon == null)
            usbStorageDaemon = DaemonManager.getDaemon(USBStorageDaemon.class)
                    .orElseGet(() -> {
                        USBStorageDaemon daemon = new USBStorageDaemon();
                        daemon.start();
                        return daemon;
                    });
        try {
            // The range runs from the document after the last registration document to the last
            // fiscal document, e.g. registration FD 10 and last FD 25 give min 11 and max 25.
            long min = fp.getLastRegistrationFD() + 1;
            long max = fp.getLastFiscalDocumentNumber();
            // min - 1 is passed in as the fallback, so with nothing stored last equals min; stored
            // 20 gives start 21, while stored 25 gives 26 > 25 and start falls back to min + 1,
            // i.e. 12.
            long last = cashSettings.getLastCRPTExported(min - 1) + 1;
            long start = last > max ? min + 1 : last;
            // "All" exports min..max. "Range" runs the input scenario prefilled with start..max; a
            // cancelled input yields null through orElse, which doExport treats as "finish without
            // exporting".
            ListBoxBuilder builder = ListBoxBuilder.of(V.L("Export.SelectReportPeriod"))
                    .close(this::completeScenarioVoidResult)
                    .action(V.L("Settings.MarkedGoods.Export.All"), () -> doExport(new ReportRangeLong(min, max)))
                    .action(V.L("Settings.MarkedGoods.Export.Range"), () -> doExport(inputRangeScenario
                            .runWith(new InputNumberParameter(V.L("Settings.MarkedGoods.Export.Range.Input"), min, max)
                                    .setStartValue(start)
                                    .setFinishValue(max))
                            .orElse(null)));
            dialogManager.showDialog(builder.build());
        } catch (FiscalPrinterException fpce) {
            // A printer error while reading document numbers shows an error dialog, and
            // acknowledging it ends the scenario.
            dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Devices.Printer.ErrorWithPrinter"),
                    fpce.getMessage(),
                    this::completeScenarioVoidResult));
        }
    }

    private void doExport(@Nullable ReportRangeLong reportRange) {
        // Null comes from a cancelled range input.
        if (reportRange == null) {
            completeScenario();
            return;
        }
        spinner = new SpinnerEntity(new TextInfo(V.L("Settings.MarkedGoods.Export.Spinner")));
        spinner.setBreakAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Interrupt")), this::interrupt, false));
        dialogManager.showSpinner(spinner);
        // A reversed range, e.g. "All" with min 11 and max 10 (no documents since registration),
        // shows the "documents absent" alert instead of calling the printer.
        if (reportRange.getTo() - reportRange.getFrom() < 0) {
            dialogManager.showDialog(DialogsExport.alertFileNotSaved(V.L("Settings.MarkedGoods.Export.DocumentsAbsent"), null, this::completeScenario));
            return;
        }
        Path saved;
        try {
            interrupted.set(false);
            saved = fp.exportCRPT(reportRange.getFrom(), reportRange.getTo(),
                    (text) -> spinner.setText(V.L("Settings.MarkedGoods.Export.Spinner", text)),
                    (percent) -> {
                        spinner.setPercent(percent);
                        // Throwing from the percent callback is how an interrupt reaches the
                        // running export; it is caught below together with printer errors and
                        // reported as a save failure.
                        if (interrupted.get()) throw new CancellationException("Операция прервана");
                    });
        } catch (FiscalPrinterException | CancellationException e) {
            dialogManager.showDialog(DialogsExport.alertFileNotSaved(V.L("Settings.MarkedGoods.Export.SaveError"), e.getMessage(), this::completeScenario));
            return;
        }
        // Only a returned path advances the stored last-exported number to the range end; a null
        // path shows the error and keeps the previous value, so the next run suggests the same
        // start.
        if (saved != null) {
            cashSettings.setLastCRPTExported(reportRange.getTo());
            exportScenario.runWith(new Report(ReportType.CRPT, saved));
            completeScenario();
        } else
            dialogManager.showDialog(DialogsExport.alertFileNotSaved(V.L("Settings.MarkedGoods.Export.SaveError"), null, this::completeScenario));
    }

    private void interrupt() {
        // Disables the break button so it cannot fire twice and sets percent to -1; the export
        // itself stops only when its next percent callback sees the flag.
        spinner.getBreakAction().setEnabled(false);
        spinner.setText(V.L("Settings.MarkedGoods.Export.Spinner.Interrupt"));
        spinner.setPercent(-1);
        interrupted.set(true);
    }
}
