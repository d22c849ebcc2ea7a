/*
 * Lets the operator run fiscal storage operations from one list dialog: print the current storage
 * report, print one stored document by number, export a range of archived documents to a text file
 * on USB storage, or register a correction. init attaches callbacks that fill the service fields
 * once the beans become available, and the handlers assume those fields are set by the time the
 * dialog is used. Every path ends in completeScenario, either right after success or from the
 * acknowledge action of an error dialog. The export path goes from range input, through a
 * per-document fetch loop with a cancellable progress spinner, to a file write that is then handed
 * to the export scenario.
 */
package ru.vallera.viki.touch.scenarios.shifts;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.common.ExportScenario;
import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputRangeScenario;
import ru.vallera.viki.core.scenarios.reports.Report;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.scenarios.shifts.PrintFNDocumentScenario;
import ru.vallera.viki.core.utils.ReportRangeLong;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsExport;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscal;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.card.CorrectionDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.hub.HubServerBridge;

/**
 * Экран работы с Фискальным Накопителем.
 */
@ForbiddenStates(ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE)
public class PrintFNDocumentScenarioImpl implements PrintFNDocumentScenario {
    private final static Logger log = LoggerFactory.getLogger(PrintFNDocumentScenarioImpl.class);

    /**
     * Turns the 0..1 fraction computed in doExport into a percentage for the spinner.
     */
    private final static BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Assigned asynchronously by the callbacks registered in init, so each field stays null until
     * its bean arrives.
     */
    private FiscalPrinter fp;
    private VikiUserService us;
    private TechProcessInterface tpi;
    private CheckService cs;
    private HubServerBridge hub;
    private USBStorageDaemon usbStorageDaemon;

    /**
     * Asks the user for a numeric range; saveFNDocuments expects its result to be a
     * ReportRangeLong.
     */
    @Use
    private InputRangeScenario inputRange;

    @UI
    private DialogManager dialogManager;

    @Use
    private ExportScenario exportScenario;

    @Override
    public void init() {
        // Each call stores a callback that assigns the field when the bean is delivered, not
        // necessarily before init returns.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tpi = it);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> us = it);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);

        // saveToFile asks this daemon for the destination folder.
        DaemonManager.getWhenAvailable(USBStorageDaemon.class, it -> usbStorageDaemon = it);
    }

    @Override
    public void executeSynced() {
        // An open check blocks corrections: the label key gets a ".Disabled" suffix and the
        // action's enabled flag becomes false.
        boolean hasOtherCheck = cs.checkIsPresent();

        boolean vikiPrint = fp.getInfo().getFiscalModel().isVikiPrint();
        // The trailing flags depend on the printer model: the current report and file export
        // follow the VikiPrint flag, printing by number is excluded for MERCURY, and correction is
        // governed by the open-check test.
        dialogManager.showDialog(
                ListBoxBuilder.of(V.L("PrintCopy.SelectReport"))
                        .action(V.L("Shifts.CurrentFNReport"), this::printCurrentReport, true, vikiPrint)
                        .action(V.L("Shifts.PrintDocumentByNumber"), this::getFNDocument, true, fp.getInfo().getFiscalModel() != VikiFiscalModel.MERCURY)
                        .action(V.L("Shifts.SaveToFile"), this::saveFNDocuments, true, vikiPrint)
                        .action(V.L("Shifts.FNCorrection" + (hasOtherCheck ? ".Disabled" : "")), this::addCorrection, !hasOtherCheck, true)
                        .close(this::completeScenario)
                        .build()
        );
    }


    /**
     * A closed shift is tested before an over-length shift, and each shows its own alert that
     * completes the scenario on acknowledge; otherwise both dismiss actions of the correction
     * dialog complete the scenario and its submit goes to printCorrection.
     */
    private void addCorrection() {
        if (cs.isShiftClosed()) {
            dialogManager.showDialog(DialogsShifts.alertShiftIsClosedGotIt(this::completeScenario));
        } else if (cs.isShiftOver()) {
            dialogManager.showDialog(DialogsShifts.alertShiftGotIt(this::completeScenario));
        } else {
            dialogManager.showDialog(new CorrectionDialogEntity(fp.getInfo(), this::completeScenario, this::completeScenario, this::printCorrection));
        }
    }

    /**
     * Nothing more happens when validation fails, so no spinner is shown and nothing is sent to
     * the printer.
     */
    private void printCorrection(CorrectionDialogEntity entity) {
        if (CardValidator.valid(entity)) {
            dialogManager.showSpinner(V.L("Shifts.FNCorrection.SpinnerMessage"));
            // Copies every entered field into the correction and takes the cashier from the
            // currently logged-in user.
            Correction correction = new Correction()
                    .setCashier(new Cashier(us.getCurrentUser()))
                    .setCorrectionType(entity.getType())
                    .setPurchaseType(entity.getPurchaseType())
                    .setTaxMode(entity.getTaxMode())
                    .setReasonDate(entity.getReasonDate())
                    .setReasonNumber(entity.getReasonNumber())
                    .setReasonName(entity.getReasonName())
                    .setCashSum(entity.getCashSum())
                    .setCashlessSum(entity.getCashlessSum())
                    .setPrepaidSum(entity.getPrepaidSum())
                    .setPostpaidSum(entity.getPostpaidSum())
                    .setBarterSum(entity.getBarterSum())
                    .setTax(entity.getTax());

            try {
                tpi.printCorrection(correction);
                // Counters are pushed to the hub only after a successful print; a CashException
                // skips this and shows an error instead.
                hub.sendDocumentsAndCounters();
                completeScenario();
            } catch (CashException e) {
                dialogManager.showDialog(DialogsFiscal.alertCurrentFNReport(e.getMessage(), this::completeScenario));
            }

        }
    }

    /**
     * The validator accepts zero and any positive number, and the input dialog is closed before
     * printing so that a printer error can show its own dialog.
     */
    private void getFNDocument() {
        dialogManager.showInputDialog(
                DialogsSettings.getSelectNumeric(
                        "Введите номер документа в ФН",
                        s -> {
                            dialogManager.closeDialog();
                            printDocument(s);
                        },
                        value -> value != null && value >= 0,
                        this::completeScenario
                ),
                ShowKeyboardTask.integerTask()
        );
    }

    /**
     * A FiscalPrinterException is logged and shown, and the scenario completes only once the user
     * acknowledges it.
     */
    private void printDocument(Long docNumber) {
        try {
            fp.printFNDocument(docNumber);
            completeScenario();
        } catch (FiscalPrinterException e) {
            log.error("Error on printing copies", e);
            dialogManager.showDialog(
                    DialogsCommons.getSimplePrinterErrorDialog(
                            V.L("Shifts.PrintCopyError"),
                            e.getMessage(),
                            V.L("Common.Buttons.GotIt"),
                            this::completeScenario
                    )
            );
        }
    }

    /**
     * The spinner is shown before the blocking print call, and success or the error dialog then
     * replaces it.
     */
    private void printCurrentReport() {
        dialogManager.showSpinner(V.L("Shifts.PrintCurrentFNReport.SpinnerMessage"));
        try {
            tpi.printCurrentFNReport();
            completeScenario();
        } catch (CashException e) {
            dialogManager.showDialog(DialogsFiscal.alertCurrentFNReport(e.getMessage(), this::completeScenario));
        }
    }

    private void saveFNDocuments() {
        try {
            // With no fiscal documents yet (zero or less), the method returns before asking for a
            // range.
            long lastDoc = fp.getLastFiscalDocumentNumber();
            if (lastDoc <= 0) {
                return;
            }

            // The range is bounded to 1..lastDoc (for example 1..250 when the last document is
            // 250), and cancelling yields null, which completes the scenario.
            ReportRangeLong range = (ReportRangeLong) inputRange.runWith(new InputNumberParameter("Укажите диапазон номеров ФД", 1L, lastDoc)).orElse(null);
            if (range != null) {
                doExport(range);
            } else {
                completeScenario();
            }
        } catch (FiscalPrinterException e) {
            log.error("Error on getting FN document", e);
            dialogManager.showDialog(
                    DialogsExport.getErrorDialog(
                            "Не удалось выгрузить документы",
                            this::completeScenario
                    )
            );
        }
    }

    private void doExport(ReportRangeLong range) {
        // The buffer collects document texts, finish holds the number of the last document that
        // returned text, and interrupt is set from the spinner's break button.
        StringBuilder sb = new StringBuilder();
        AtomicLong finish = new AtomicLong(0);
        AtomicBoolean interrupt = new AtomicBoolean(false);
        int counter = 0;
        try {
            SpinnerEntity spinner = new SpinnerEntity(new TextInfo("Выгрузка документов из ФН"));
            // The break handler disables itself and sets the flag; the loop checks the flag only
            // at the start of each iteration, so the fetch already in progress finishes first.
            spinner.setBreakAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Interrupt")), () -> {
                spinner.getBreakAction().setEnabled(false);
                spinner.setText("Выгрузка документов из ФН\nПрерывание");
                interrupt.set(true);
            }, false));
            dialogManager.showSpinner(spinner);

            // Inclusive count of numbers in the range, for example 5..8 gives 4.
            BigDecimal total = BigDecimal.valueOf(range.getTo() - range.getFrom() + 1L);

            for (long fd = range.getFrom(); fd <= range.getTo(); fd++) {
                if (interrupt.get()) {
                    throw new CancellationException("Операция прервана");
                }
                String document = fp.getArchiveDocument(fd);
                // A null document is skipped in the output but still advances progress and
                // counter.
                if (document != null) {
                    sb.append(document).append('\n');
                    finish.set(fd);
                }
                // progress is measured from the start of the selected range
                final double done = BigDecimal.valueOf(fd - range.getFrom() + 1L).divide(total, 10, RoundingMode.HALF_UP)
                        .multiply(HUNDRED)
                        .setScale(2, RoundingMode.HALF_UP)
                        .doubleValue();
                // For example, range 5..8 at fd 6 gives 2/4 = 0.5, then 50.00 percent.
                spinner.setPercent(done);
                // Counts processed numbers, including those that returned null, and is the count
                // shown if the export stops early.
                counter++;
            }

            // The name uses the range start and the last document that returned text, so 5..8 with
            // 8 missing gives fn_documents_5-7.txt, and with no text at all it gives
            // fn_documents_5-0.txt.
            saveToFile(sb, getFileName(range.getFrom(), finish.get()));
        } catch (Exception e) {
            log.warn("Error on export FN document: '{}'", e.getMessage());
            // After at least one iteration, the user can still save what was collected; a
            // cancellation shows its own message, and any other failure shows a generic text.
            if (counter > 0) {
                dialogManager.showDialog(
                        DialogsExport.getErrorDialogComplete(
                                e instanceof CancellationException ? e.getMessage() : "Не удалось получить все документы",
                                String.format("Выгружено документов: %s", counter),
                                this::completeScenario,
                                () -> saveToFile(sb, getFileName(range.getFrom(), finish.get()))
                        )

                );
            } else {
                // If no iteration completed, only a plain error with the exception message is
                // shown.
                dialogManager.showDialog(
                        DialogsExport.getErrorDialog(
                                "Не удалось выгрузить документы",
                                e.getMessage(),
                                this::completeScenario
                        )
                );
            }
        }
    }

    private String getFileName(long from, long to) {
        return String.format("fn_documents_%s-%s.txt", from, to);
    }

    private void saveToFile(StringBuilder sb, String fileName) {
        try {
            // The destination is the daemon's root folder for the FN_DOCUMENTS report type.
            Path destFolder = usbStorageDaemon.getRootForReport(ReportType.FN_DOCUMENTS);
            Path path = Paths.get(destFolder.toString(), fileName);
            // getBytes() with no argument encodes the text in the platform default charset.
            Files.write(path, sb.toString().getBytes(), StandardOpenOption.CREATE);
            // The written file is handed to the export scenario before this scenario completes; an
            // IOException instead shows an error naming the file.
            exportScenario.runWith(new Report(ReportType.FN_DOCUMENTS, path));
            completeScenario();
        } catch (IOException e) {
            dialogManager.showDialog(
                    DialogsExport.getErrorDialog(
                            "Не удалось записать файл " + fileName,
                            this::completeScenario
                    )
            );
        }
    }

}
