/*
 * Runs the shift lifecycle of a cash register against a fiscal printer and the database: opening a
 * shift, X and Z reports, cash-in and cash-out documents, closing a shift, and reconciling shift
 * state between printer and database at start-up. Each operation called from outside wraps a
 * private print-and-save step in a loop that asks a scenario listener whether to retry after an
 * error. All shared state lives in the TechProcessImpl owner: its modules and the
 * fpShiftCounters/dbShiftCounters snapshots. synchronizeShifts fills those snapshots and clears
 * their closure-pending flags only when the shifts match; resetShift then reads them to close a
 * stale database shift or to rebuild and close the printer's open shift.
 */
package ru.vallera.pos.techprocess;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.pos.techprocess.exception.ShiftIsNotOpenException;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.time.DateConverters;

/**
 * Keeps no shift data of its own; every call reads and changes the modules and counter snapshots
 * of the TechProcessImpl given to the constructor.
 */
public class TechProcessShift {

    private static final Logger log = LoggerFactory.getLogger(TechProcessShift.class);

    /**
     * Both settings objects are fetched once, when the instance is built, and reused by every
     * later call.
     */
    private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
    private final CashDrawerSettings drawerSettings = SettingsManager.getSettings(CashDrawerSettings.class);
    private final TechProcessImpl tp;

    public TechProcessShift(TechProcessImpl techProcessImpl) {
        this.tp = techProcessImpl;
    }

    /**
     * Проверяет, что счетчики изъятий в БД актуальны тем, что на ФР.
     *
     * @param dbCashOutCount Количество изъятий по данным БД.
     * @param fpCashOutCount Количество изъятий по данным ФР.
     * @return true - по счетчикам все в порядке.
     */
    private boolean isValidCashOutCount(Long dbCashOutCount, Long fpCashOutCount) {
        // With 5 cash-outs in the database, 5 or 6 on the printer passes, 7 fails, and a null
        // printer value always passes.
        if (notEqualsAndGreaterForOne(fpCashOutCount, dbCashOutCount)) {
            log.warn("Расхождение в счетчиках изъятий: БД - {}; ФР - {}.", dbCashOutCount, fpCashOutCount);
            return false;
        }
        return true;
    }

    /**
     * Проверяет, что последний КПК на ФР равен последнему КПК в БД или больше его на единицу.
     */
    private boolean isValidLastKpk(ShiftStatusData dbShiftCounters, ShiftStatusData fpShiftCounters) {
        // A null printer KPK passes, while a non-null printer KPK against a null database KPK
        // fails.
        if (notEqualsAndGreaterForOne(fpShiftCounters.getLastKpk(), dbShiftCounters.getLastKpk())) {
            log.warn("Расхождение в счетчиках последнего КПК: БД - {}; ФР - {}.", dbShiftCounters.getLastKpk(), fpShiftCounters.getLastKpk());
            return false;
        }
        return true;
    }

    /**
     * Loops until the step succeeds or errorTryRepeat returns false; finish is called only on
     * success, and giving up is only logged.
     */
    void openShift(DefaultScenarioListener listener, boolean printDocument) {
        log.info("TP: openshift");
        // Печатаем чек открытия смены
        boolean repeat = true;
        while (repeat) {
            listener.showStatus( "Печатается открытие смены");
            try {
                openShiftPrintAndSave(printDocument);
                listener.finish();
                repeat = false;
            } catch (CashException e) {
                repeat = listener.errorTryRepeat(e);
                if (!repeat) {
                    log.error("Error opening shift.", e);
                }
            }
        }
    }

    /**
     * Обработка открытия смены.
     */
    private void openShiftPrintAndSave(boolean printDocument) throws CashException{
        // When the database already holds an open shift nothing is printed, so a retry after the
        // database shift was opened does not open a second one.
        if (!tp.checkModule.isShiftClosed()) {
            return;
        }
        // The printer opens its shift first; the returned fiscal document number is attached to
        // the open-shift report at the end of this method.
        String fiscalDocNum = tp.fiscalModule.openShift(tp.makeCashierFromCurrentUser(), printDocument);
        // Получим данные о смене из статуса ФР
        ShiftStatusData shiftData = tp.fiscalModule.getStatusData();
        long fiscalShiftNum = tp.fiscalModule.getShiftNumber();
        // если дошли сюда, что смена открыта
        tp.checkModule.openShiftNew(shiftData.getRegNum(), tp.fiscalModule.getInfo().getFnNumber(), fiscalShiftNum, shiftData.getCashAmount(), shiftData);
        // Создадим отчет после успешного открытия смены
        ShiftCounters counters = tp.fiscalModule.getShiftCounters();
        // The OPEN_SHIFT report is built from the printer counters taken after the shift was
        // opened.
        ReportShiftEntity report = tp.checkModule.createReport(TPUtils.countersToReport(counters, ReportShiftType.OPEN_SHIFT));
        report.setFiscalDocNum(fiscalDocNum);
        tp.checkModule.saveReportShift(report);

    }

    /**
     * The report row is created before printing, and any exception from printing is caught so the
     * row can be cleaned up first; only a FiscalPrinterException is rethrown, which drives the
     * retry loop in XReport.
     */
    private void xReportPrintAndSave() throws FiscalPrinterException {
        tp.techProcessEvents.eventPrintX();
        ShiftCounters counters = tp.fiscalModule.getShiftCounters();
        ReportShiftEntity report = tp.checkModule.createReport(TPUtils.countersToReport(counters, ReportShiftType.X_REPORT));
        Exception e = null;
        String compositeDocNum = null;
        try {
            compositeDocNum = tp.fiscalModule.printXReport(tp.createFiscalReportData(report));
        } catch (Exception ex) {
            e = ex;
        }
        // A null document number, whether printing threw or returned null, removes the report row,
        // so no X-report without a fiscal number stays in the database.
        if (compositeDocNum == null) {
            log.error("FiscalDocNumber is null after trying to print XReport. ReportShift number {}  will be deleted from DB", report.getNumber());
            tp.checkModule.deleteDocumentFromDB(report);
        } else {
            report.setFiscalDocNum(compositeDocNum);
            tp.checkModule.saveReportShift(report);
        }
        if (e instanceof FiscalPrinterException) {
            log.error("Error printing X report ", e);
            throw (FiscalPrinterException) e;
        }
    }

    /**
     * Repeats while the listener asks for a retry after a FiscalPrinterException; finish is called
     * only after a successful print.
     */
    void XReport(DefaultScenarioListener listener) {
        boolean repeat = true;
        while (repeat) {
            try {
                listener.showStatus("Печатается X-отчет");
                xReportPrintAndSave();
                listener.finish();
                repeat = false;
            } catch (FiscalPrinterException e) {
                repeat = listener.errorTryRepeat(e);
            }
        }
    }
    /**
     * A null introduction from the scenario skips printing; the finally block calls finish in
     * every case, so on success finish runs twice, once in doCashIn and once here.
     */
    void cashIn(CashInScenarioListener cashInScenaryListener) {
        try {
            tp.techProcessEvents.eventCashInStart();
            // Запрашиваем у сценария данные о внесении
            IntroductionEntity introduction = cashInScenaryListener.requireIntroduction();
            log.info("cashIn {}", introduction);
            if (introduction != null) {
                cashInScenaryListener.showStatus("Печатается чек внесения");
                doCashIn(introduction, cashInScenaryListener);
            }
        } finally {
            cashInScenaryListener.finish();
        }
    }

    /**
     * Each attempt passes the same IntroductionEntity to cashInPrintAndSave; the loop ends on
     * success or when errorTryRepeat returns false.
     */
    private void doCashIn(IntroductionEntity introduction, CashInScenarioListener cashInScenaryListener) {
        boolean repeat = true;
        while (repeat) {
            try {
                cashInScenaryListener.showStatus("Печатается чек внесения");
                cashInPrintAndSave(introduction);
                cashInScenaryListener.finish();
                repeat = false;
            } catch (CashException e) {
                repeat = cashInScenaryListener.errorTryRepeat(e);
                if (!repeat) {
                    log.error("Error cashIn, introduction={}", introduction.toString(), e);
                }
            }
        }
    }

    /**
     * Order of steps: open the drawer, add the introduction, save it with the cash held before it,
     * print the money document, then save the fiscal number and raise the finished event.
     */
    private void cashInPrintAndSave(IntroductionEntity introduction) throws CashException {
        // выполняем процедуру внесения
        if (tp.drawerModule != null && introduction.getValue() != null && introduction.getValue() != 0) {
            tp.drawerModule.openDrawer();
        }
        tp.checkModule.addIntroduction(introduction);
        // The whole amount goes into one banknote entry of the money document.
        BankNote bankNote = new BankNote();
        bankNote.setValue(introduction.getValue());
        Money money = new Money();
        money.getBankNotes().add(bankNote);
        money.setOperationType(InventoryOperationType.CASH_IN);
        money.setCashier(tp.makeCashierFromCurrentUser());
        money.setCheckNumber(introduction.getNumber());
        ShiftEntity shift = tp.checkModule.getShift();
        // Cash number and shift number are set only when the database has a current shift;
        // otherwise the document is sent without them.
        if (shift != null) {
            money.setPosId(shift.getCashNum());
            money.setShiftNum(shift.getNumShift());
        }
        // Number of introductions in the current shift as the database holds it at this point; the
        // printer receives it with the document.
        Long counter = tp.checkModule.getCountIntroduction(tp.checkModule.getShift());
        // wasBefore is the printer's end-of-shift cash sum read before this document is printed,
        // so it excludes this cash-in.
        introduction.setWasBefore(tp.fiscalModule.getShiftCounters().getSumCashEnd());
        tp.checkModule.saveIntroduction(introduction);
        try {
            String value = tp.fiscalModule.printMoneyDocument(money, counter);
            introduction.setFiscalDocNum(value);
            tp.checkModule.saveIntroduction(introduction);
            tp.techProcessEvents.eventCashInFinished(introduction.getValue());
        } catch (FiscalPrinterException fpe) {
            // The saved row is deleted on a printer failure and its id cleared, so the next
            // attempt in doCashIn, which reuses this object, does not keep the id of the deleted
            // row.
            tp.checkModule.deleteDocumentFromDB(introduction);
            introduction.setId(null);
            throw fpe;
        }
    }

    /**
     * Unlike cash-in, the retry loop here catches every Exception type; finish is called once, in
     * the finally block, whatever the outcome.
     */
    void cashOut(final CashOutScenarioListener cashOutScenaryListener) {
        try {
            tp.techProcessEvents.eventCashOutStart();

            // Запрашиваем у сценария данные об изъятии
            WithdrawalEntity withdrawal = cashOutScenaryListener.requireWithdrawals();
            log.info("cashOut {}", withdrawal);
            if (withdrawal != null) {
                boolean repeat = true;
                while (repeat) {
                    try {
                        cashOutScenaryListener.showStatus("Печатается чек изъятия");
                        withdrawalPrintAndSave(withdrawal);
                        repeat = false;
                    } catch (Exception e) {
                        repeat = cashOutScenaryListener.errorTryRepeat(e);
                        if (!repeat) {
                            log.error("Error cashOut, withdrawal", e);
                        }
                    }
                }
            }
        } finally {
            cashOutScenaryListener.finish();
        }
    }

    /**
     * Order of steps: add the withdrawal, record the printer's cash sum before it, build the money
     * document, save, count withdrawals, print, then store the fiscal number and raise the
     * finished event.
     */
    private void withdrawalPrintAndSave(WithdrawalEntity withdrawal) throws FiscalPrinterException {
        // выполняем процедуру выплаты
        tp.checkModule.addWithdrawal(withdrawal);
        withdrawal.setWasBefore(tp.fiscalModule.getShiftCounters().getSumCashEnd());
        Money money = withdrawalToMoney(withdrawal);
        tp.checkModule.saveWithdrawal(withdrawal);
        // The withdrawal count for the current shift is read after the first save and goes to the
        // printer with the document.
        Long counter = tp.checkModule.getCountWithdrawal(tp.checkModule.getShift());
        try {
            withdrawal.setFiscalDocNum(tp.fiscalModule.printMoneyDocument(money, counter));
            tp.checkModule.saveWithdrawal(withdrawal);
            tp.techProcessEvents.eventCashOutFinished(withdrawal.getValue());
        } catch (FiscalPrinterException fpe) {
            // A printer failure removes the saved row before the exception reaches the caller's
            // retry loop.
            tp.checkModule.deleteDocumentFromDB(withdrawal);
            throw fpe;
        }
    }

    /**
     * Builds a CASH_OUT money document; the check number is set only when the withdrawal has one,
     * and the shift fields only when a current shift exists.
     */
    private Money withdrawalToMoney(WithdrawalEntity withdrawal) {
        Money money = new Money();
        money.setOperationType(InventoryOperationType.CASH_OUT);
        money.setCashier(tp.makeCashierFromCurrentUser());

        if (withdrawal.getNumber() != null) {
            money.setCheckNumber(withdrawal.getNumber());
        }
        ShiftEntity shift = tp.checkModule.getShift();
        if (shift != null) {
            money.setPosId(shift.getCashNum());
            money.setShiftNum(shift.getNumShift());
        }
        // Banknotes come from the owner's helper, while the coin sum is copied directly from the
        // withdrawal.
        tp.setBanknotesFromWithdrawal(withdrawal, money);
        money.setSumCoins(withdrawal.getSumCoins());
        return money;
    }

    /**
     * Runs up to four steps in order (auto-withdrawal, Z-report, department report, bank daily
     * log), each recorded in finishDocuments once done, so a retry after an error skips finished
     * steps; the same set goes to errorTryRepeat and to finish.
     */
    void closeShift(CloseShiftListener closeShiftListener, boolean external, boolean printDocument) {
        log.info("Start close shift");
        // Holds the step keys "auto_withdrawal", "z_report", "depart_report" and "BankDailyLog".
        Set<String> finishDocuments = new HashSet<>();

        try {
            boolean repeat = true;
            // отчет о закрытии смены распечатанный в текущей конфигурации
            // далее его можно использовать для получения итогов
            ReportShiftEntity reportShift = null;
            while (repeat) {
                try {
                    // проверка состояния смены
                    ShiftEntity shift = tp.checkModule.getShift();
                    // With no open shift, the auto-withdrawal and Z steps are skipped; on a first
                    // pass reportShift is still null, so the later steps are skipped too and the
                    // close ends at once.
                    if (shift == null) {
                        log.info("Shift already closed");
                    } else {
                        // Skipped for an external close and when auto-withdrawal is turned off in
                        // settings.
                        if (cashSettings.isAutoWithdrawal() && !finishDocuments.contains("auto_withdrawal") && !external) {
                            log.info("    close shift: print auto withdrawal");
                            // A null cash amount from the printer counts as 0, so no withdrawal is
                            // printed.
                            Long currentCash = Optional.ofNullable(tp.fiscalModule.getCurrentCash()).orElse(0L);
                            // Печатаем изъятие, если в кассе есть наличность
                            if (currentCash > 0) {
                                closeShiftListener.showStatus( "Печатается чек изъятия");
                                // Создаем запись об автоматическом изъятии
                                WithdrawalEntity withdrawal = new WithdrawalEntity();
                                // The whole cash amount is used as both the coin sum and the
                                // value, e.g. 15000 gives value 15000 and coins 15000.
                                withdrawal.setSumCoins(currentCash);
                                withdrawal.setValue(currentCash);
                                withdrawalPrintAndSave(withdrawal);
                                // Если параметр автоматического открытия денежного ящика при автоматическом изъятии - открываем
                                if (drawerSettings.isOpenOnAutoWithdrawal()) {
                                    tp.drawerModule.openDrawer();
                                }
                            }
                            // Marked done even when the cash was 0 and nothing was printed.
                            finishDocuments.add("auto_withdrawal");
                        }
                        if (!finishDocuments.contains("z_report")) {
                            log.info("    close shift: print Z");
                            closeShiftListener.showStatus("Печатается Z-отчет");
                            // printZ also closes the shift in the database, so on a retry getShift
                            // may already return null.
                            reportShift = printZ(shift, closeShiftListener, printDocument);
                            // Marked done before the external-system report is made, so if that
                            // call throws, a retry skips both the Z-report and the external
                            // report.
                            finishDocuments.add("z_report");
                            // Создадим и отправим отчет во внешнюю систему
                            tp.checkModule.makeShiftReportForExternalSystem(reportShift);
                        }
                    }
                    // Если в параметрах конфигурации указана печать отчета по отделам
                    if (finishDocuments.contains("z_report") && reportShift != null) {
                        // The department report uses the shift attached to the Z-report, not the
                        // current shift, which printZ has already closed.
                        ShiftEntity shiftEntity = reportShift.getShift();
                        if (cashSettings.isPrintDepartReport() && shiftEntity != null && !finishDocuments.contains("depart_report")  && printDocument) {
                            log.info("    close shift: print departreport");
                            DepartReport departReport = tp.checkModule.makeDepartReport(
                                    shiftEntity.getNumShift(),
                                    shiftEntity.getFiscalNum(),
                                    shiftEntity.getEklzNum());
                            // An empty department report is not printed, but the step is still
                            // marked done.
                            if (!departReport.getRecords().isEmpty()) {
                                closeShiftListener.showStatus("Печатается отчет по отделам");
                                tp.printDepartReport(departReport);
                            }
                            finishDocuments.add("depart_report");
                        }
                        // The bank daily log runs only when the bank module is enabled, its daily
                        // log is on and the close is not external.
                        if (tp.bankModule.isEnabled()
                                && tp.bankModule.isDailyLog()
                                && !finishDocuments.contains("BankDailyLog")
                                && !external) {
                            log.info("    close shift: print bank report");

                            // Each inner list of strings from the bank log is printed as one
                            // separate bank report document; progress messages reach the
                            // listener's status.
                            for (List<String> strings : tp.bankModule.dailyLog(closeShiftListener::showStatus)) {
                                tp.fiscalModule.printBankReportDocument(new BankReportDocument(strings));
                            }
                            finishDocuments.add("BankDailyLog");
                        }
                    }
                    log.info("Finish close shift");
                    repeat = false;
                } catch (Exception e) {
                    log.error("   close shift error: ", e);
                    // errorTryRepeat receives the finished steps together with the error to decide
                    // whether the loop runs again.
                    repeat = closeShiftListener.errorTryRepeat(finishDocuments, e);
                    log.info("   close shift after (repeat = {}", repeat);
                }
            }
        } finally {
            // finish always receives the finished steps, whether the close succeeded or was
            // abandoned.
            closeShiftListener.finish(finishDocuments);
        }
    }

    /**
     * When a printer snapshot exists and shows no pending closure, no Z-report is printed and the
     * fiscal number is built from the snapshot as KPK;SPND, e.g. KPK 1234 and SPND 567 give
     * "1234;567". Otherwise the Z-report is printed and a CRPT export may follow. Either way the
     * close date is taken from the printer, the report is saved and the database shift is closed.
     */
    private ReportShiftEntity printZ(ShiftEntity shift, CloseShiftListener closeShiftListener, boolean printDocument) throws FiscalPrinterException {
        tp.techProcessEvents.eventPrintZ();
        // создадим отчет о смене
        ShiftCounters counters = tp.fiscalModule.getShiftCounters();
        ReportShiftEntity report = tp.checkModule.createReport(TPUtils.countersToReport(counters, ReportShiftType.CLOSE_SHIFT));
        String fiscalDocNum;
        if (tp.fpShiftCounters != null && !tp.fpShiftCounters.getShiftClosurePending()) {
            fiscalDocNum = tp.fpShiftCounters.getLastKpk() + ";" + tp.fpShiftCounters.getSPND();
        } else {
            fiscalDocNum = tp.fiscalModule.printZReport(tp.createFiscalReportData(report),
                    tp.checkModule.getLastFiscalDocNum(shift), printDocument);
            if (cashSettings.isExportCRPTAutomatic()) {
                // The CRPT export runs only with the debug flag set or on a printer whose info
                // reports it as autonomic.
                if (DebugUtils.hasDebugFlag() || tp.fiscalModule.getInfo().isAutonomic()) {
                    // Exports from the document after the last exported one: a stored value of 120
                    // gives 121, while no stored value gives -1 + 1 = 0, which falls back to the
                    // shift's first fiscal document.
                    Long first = cashSettings.getLastCRPTExported(-1L) + 1L;
                    if (first == 0) {
                        first = tp.checkModule.getFirstFiscalDocNum(shift);
                    }
                    Long last = tp.fiscalModule.getLastFiscalDocumentNumber();

                    // Exports only when the shift has purchases and the range is not empty, e.g.
                    // first 121 and last 130 export documents 121 through 130.
                    if (tp.checkModule.hasPurchases(shift) && first != null && last >= first) {
                        try {
                            // The progress callbacks check for a null listener because
                            // closeShiftOnRecovery calls printZ without one.
                            Path path = tp.fiscalModule.exportCRPT(first, last,
                                    message -> Optional.ofNullable(closeShiftListener)
                                            .ifPresent(l -> l.showStatus(message)),
                                    percent -> Optional.ofNullable(closeShiftListener)
                                            .ifPresent(l -> l.percentDone(percent))
                            );
                            // The stored position advances only after a successful export; a
                            // failure is logged, the same range is tried at the next Z-report, and
                            // the Z-report itself goes on.
                            cashSettings.setLastCRPTExported(last);
                            log.warn("    export CRPT report {} by shift {}", path.toString(), shift.getNumShift());
                        } catch (Exception e) {
                            log.warn("    can't export CRPT report by shift {} for documents from {} till {}. Exception: \"{}\"", shift.getNumShift(), first, last, e.getMessage());
                        }
                    }
                }
            }
        }
        report.setFiscalDocNum(fiscalDocNum);
        // The close time is the printer's last fiscal operation date, not the local clock.
        shift.setShiftClose(DateConverters.toDate(
                tp.fiscalModule.getLastFiscalOperationDate()));

        // The finally block closes the database shift even when saving the report throws; the EKLZ
        // number is set only when saving succeeded.
        try {
            tp.checkModule.saveReportShift(report);
            // сохраняем номер ЕКЛЗ
            String eklzNum = tp.fiscalModule.getInfo().getFnNumber();
            shift.setEklzNum(eklzNum);
        } finally {
            // смена в любом случае должны быть закрыта
            tp.checkModule.closeShift(shift);
        }

        return report;
    }

    /**
     * Requires an open database shift and throws ShiftIsNotOpenException without one; the Z-report
     * is run with no listener and with printDocument false.
     */
    private void closeShiftOnRecovery() throws CashException {
        // проверим что смена открыта
        ShiftEntity shift = tp.checkModule.getShift();
        if (shift == null) {
            log.error("Closing null shift.");
            throw new ShiftIsNotOpenException(ResBundleTechProcess.getString("SHIFT_IS_NOT_OPEN"));
        }
        printZ(shift, null, false);
    }

    /**
     * When neither snapshot has a pending closure (a null snapshot counts as none), only the
     * printer snapshot is dropped, so a later printZ prints a real Z-report. Otherwise the last
     * database shift for the printer's register number is made current, closed if TPUtils says so,
     * and an open printer shift is rebuilt in the database.
     */
    void resetShift() {
        if ((tp.dbShiftCounters == null || !tp.dbShiftCounters.getShiftClosurePending()) &&
                (tp.fpShiftCounters == null || !tp.fpShiftCounters.getShiftClosurePending())) {
            tp.fpShiftCounters = null;
        } else {
            ShiftEntity shift = tp.checkModule.getLastShift(tp.fpShiftCounters.getRegNum());
            if (shift != null) {
                tp.checkModule.setShiftToWork(shift);
                if (TPUtils.isCurrentDBShiftToClose(tp.fpShiftCounters, tp.dbShiftCounters)) {
                    tp.checkModule.closeShift(shift);
                    log.info("Аварийное закрытие смены в БД выполнено.");
                }
            }
            if (tp.fpShiftCounters != null && tp.fpShiftCounters.isShiftOpen()) {
                recoveryShift(tp.fpShiftCounters.getShiftNum());
            }
        }
    }

    /**
     * Does nothing until a user is logged in. The rebuilt shift takes its numbers from settings
     * and printer info, is opened in the database, and is at once closed through
     * closeShiftOnRecovery.
     */
    private void recoveryShift(Long fiscalShiftNum) {
        if (tp.userModule.getCurrentUser() == null) {
            log.info("Ожидается сопоставление смен после авторизации пользователя");
            return;
        }
        try {
            ShiftEntity shiftNew = new ShiftEntity();
            FiscalPrinterInfo fpInfo = tp.fiscalModule.getInfo();
            shiftNew.setCashNum(cashSettings.getCashNumber());
            shiftNew.setEklzNum(fpInfo.getFnNumber());
            shiftNew.setFiscalNum(fpInfo.getRegNum());
            shiftNew.setNumShift(fiscalShiftNum);
            ShiftCounters shiftCounters = tp.fiscalModule.getShiftCounters(fiscalShiftNum.longValue());

            if (shiftCounters != null) {
                // Missing counters count as 0; the opening cash is end minus cash sales plus cash
                // returns, e.g. 50000 - 20000 + 3000 = 33000.
                long sumCashEnd = shiftCounters.getSumCashEnd() != null ? shiftCounters.getSumCashEnd() : 0L;
                long sumSale = shiftCounters.getSumCashPurchase() != null ? shiftCounters.getSumCashPurchase() : 0L;
                long sumReturn = shiftCounters.getSumCashReturn() != null ? shiftCounters.getSumCashReturn() : 0L;
                shiftNew.setSumCashBegin(sumCashEnd - sumSale + sumReturn );
            } else {
                // Without counters for that shift, the printer's current cash is used as the
                // opening sum.
                shiftNew.setSumCashBegin(tp.fiscalModule.getCurrentCash());
            }
            tp.checkModule.openShift(shiftNew, tp.fpShiftCounters);
            log.debug("Смена номер {} открыта в БД", fiscalShiftNum);
            try {
                closeShiftOnRecovery();
                log.info("Смена восстановлена. Штатная работа через открытие новой смены");
            } catch (Exception e) {
                log.error("Ошибки при восстановлении смены", e);
            }
        } catch (FiscalPrinterException e) {
            log.error("Error recovery cheque.", e);
        }
    }

    /**
     * Проверка смен на ФР и в базе.
     */
    protected void synchronizeShifts() {
        try {
            // Запрашиваем данные по смене с ФР
            ShiftStatusData fpData = tp.fiscalModule.getStatusData();
            // Inconsistent printer data ends the check before any snapshot is replaced.
            if (!TPUtils.validateFiscalPrinterStatusData(fpData)) {
                log.error("ФР вернул неконсистентные данные по смене: {}", fpData);
                return;
            }

            tp.fpShiftCounters = fpData;
            // A closed printer shift is never pending closure, and its number is lowered by one
            // before comparison, e.g. a reported 42 is compared as 41.
            if (!tp.fpShiftCounters.isShiftOpen()) {
                tp.fpShiftCounters.setShiftClosurePending(false);
                tp.fpShiftCounters.setShiftNum(tp.fpShiftCounters.getShiftNum() - 1L);
            }

            log.info("fiscalRegNum = {}", fpData.getRegNum());

            // Получаем последнюю смену по ФР
            ShiftEntity dbShift = tp.checkModule.getLastShift(fpData.getRegNum());
            // With no database shift for this register the database snapshot is left unchanged.
            if (dbShift == null) {
                log.info("Подключен новый ФР. Закрытие смены в ФР, создание и закрытие настроечной смены в БД с Z-отчетом");
                return;
            }

            // Запрашиваем данные по смене из БД
            ShiftStatusData dbData = tp.checkModule.getShiftStatusData(dbShift);
            if (dbData == null) {
                return;
            }
            tp.dbShiftCounters = dbData;

            // Same number and both sides closed: nothing needs restoring, so both flags are
            // cleared.
            if (dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum())
                    && !tp.dbShiftCounters.isShiftOpen()
                    && !tp.fpShiftCounters.isShiftOpen()) {
                log.info("Смены совпадают и закрыты, штатная работа через открытие смены.");
                tp.fpShiftCounters.setShiftClosurePending(false);
                tp.dbShiftCounters.setShiftClosurePending(false);
                log.info("Синхронизация пройдена.");
                return;
            }

            log.info("Database: shiftNum={}, opened={}, purchases={}", dbShift.getNumShift(), tp.dbShiftCounters.isShiftOpen(), dbData.getCountPurchases());
            log.info("FP: shiftNum={}, opened={}", tp.fpShiftCounters.getShiftNum(), tp.fpShiftCounters.isShiftOpen());

            // Accepted cases are the same number with the printer shift open, or a database shift
            // one higher than the printer's closed shift with no purchases, e.g. database 42,
            // printer 41 closed, 0 purchases. Only then are the counters compared.
            if ((dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum()) && tp.fpShiftCounters.isShiftOpen())
                    || (dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum() + 1L)
                    && !tp.fpShiftCounters.isShiftOpen()
                    && dbData.getCountPurchases() == 0)
                    || (dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum())
                    && tp.fpShiftCounters.isShiftOpen()
                    && tp.dbShiftCounters.isShiftOpen())
            ) {
                log.info("Смены совпадают, ожидается синхронизация по документам и счетчикам.");

                // Проверяем последнюю смену на ФР и в БД на совпадение
                // и на совпадение счетчиков
                if (validateShiftCounters()){
                    log.info("Счетчики смен совпадают.");
                    tp.checkModule.setShiftToWork(dbShift);
                    tp.fpShiftCounters.setShiftClosurePending(false);
                    tp.dbShiftCounters.setShiftClosurePending(false);
                    log.info("Синхронизация пройдена.");
                } else {
                    log.warn("Счетчики смен не совпадают, требуется аварийное закрытие смен.");
                }
            } else {
                log.warn("Смены не совпадают, ожидается аварийное закрытие смен на ФР и в БД.");
            }
        } catch (FiscalPrinterException exception) {
            log.warn("Исключение при получении данных по смене ФР:", exception);
            // A printer error is passed to the fiscal module as its error state, and the snapshots
            // may be only partly updated.
            tp.fiscalModule.setErrorState(exception.getMessage());
        }
    }

    /**
     * Compares the last KPK first, then the cash-in and cash-out counts, stopping at the first
     * mismatch; it reads both snapshots, so synchronizeShifts must set them first.
     */
    private boolean validateShiftCounters() {

        if (!isValidLastKpk(tp.dbShiftCounters, tp.fpShiftCounters)) {
            return false;
        }

        // Для Меркурия счетчики изъятий и внесений не сравниваются
        if (tp.fiscalModule.getInfo().getFiscalModel() == VikiFiscalModel.MERCURY) {
            return true;
        }

        if (!isValidCashInCount(tp.dbShiftCounters.getCountCashIn(), tp.fpShiftCounters.getCountCashIn())) {
            return false;
        }

        return isValidCashOutCount(tp.dbShiftCounters.getCountCashOut(), tp.fpShiftCounters.getCountCashOut());
    }

    /**
     * Проверяет, что счетчики внесения в БД актуальны тем, что на ФР.
     *
     * @param dbCashInCount Количество внесений по данным БД.
     * @param fpCashInCount Количество внесений по данным ФР.
     * @return true - по счетчикам все в порядке.
     */
    private boolean isValidCashInCount(Long dbCashInCount, Long fpCashInCount) {
        // With 3 cash-ins in the database, 3 or 4 on the printer passes and 5 fails.
        if (notEqualsAndGreaterForOne(fpCashInCount, dbCashInCount)) {
            log.warn("Расхождение в счетчиках внесений: БД - {}; ФР - {}.", dbCashInCount, fpCashInCount);
            return false;
        }
        return true;
    }

    /**
     * Сравнивает два счетчика. 
     *
     * @param fp Значение счетчика по данным ФР.
     * @param db Значение счетчика по данным БД.
     * @return true - если значение на ФР не пустое И значение в БД пустое ИЛИ значение на ФР не равно ни значению в БД, ни значению в БД плюс один.
     */
    private boolean notEqualsAndGreaterForOne(Long fp, Long db) {
        // With db 10: fp 10 and fp 11 give false, fp 12 and fp 9 give true; db null with fp 3
        // gives true; fp null always gives false.
        if (fp == null) {
            return false;
        }
        return db == null || (!fp.equals(db) && !fp.equals(db + 1));
    }
}
