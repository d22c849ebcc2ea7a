/*
 * Runs the cash register's shift operations against both the fiscal printer and the local
 * database: opening a shift, X and Z reports, cash-in and cash-out documents, and the multi-step
 * shift close. It also reconciles the printer's shift state with the last database shift. Each
 * public step loops on a listener's retry decision until it succeeds or the listener gives up.
 * Shift counters for the printer and the database are kept on the shared TechProcessImpl as
 * fpShiftCounters and dbShiftCounters. synchronizeShifts fills and flags them, and resetShift and
 * printZ later read them. Database records are created before the printer call and deleted again
 * if printing fails.
 */
package ru.vallera.pos.techprocess;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.check.DepartReport;
import ru.vallera.pos.check.GoodsReport;
import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.check.InventoryEntity;
import ru.vallera.pos.check.ReportShiftEntity;
import ru.vallera.pos.check.ReportShiftType;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.pos.check.ShiftStatusData;
import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextSize;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextStyle;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.ERPSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.cynelin.start.catalog.TapData;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.VacuumType;
import ru.cynelin.utils.time.DateConverters;

public class TechProcessShift {

    private static final Logger log = LoggerFactory.getLogger(TechProcessShift.class);

    /**
     * Settings are fetched once, when the object is built. cashSettings is also written back by
     * printZ, which stores the last exported CRPT document number there.
     */
    private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
    private final EgaisSettings egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
    private final ERPSettings erpSettings = SettingsManager.getSettings(ERPSettings.class);
    private final CashDrawerSettings drawerSettings = SettingsManager.getSettings(CashDrawerSettings.class);

    /**
     * Shared process object that supplies the fiscal, check, drawer, bank, catalog and payment
     * modules, plus the two shift-counter fields this class reads and replaces.
     */
    private final TechProcessImpl tp;

    private final DBService dbService;

    /**
     * Both collaborators are stored as given. dbService is used only for the optional vacuum step
     * at the end of closeShift.
     */
    public TechProcessShift(TechProcessImpl techProcessImpl, DBService dbService) {
        this.tp = techProcessImpl;
        this.dbService = dbService;
    }

    /**
     * Проверка количества изъятий в базе данных и ФР.
     * <p>
     * Возвращает {@code true}, если данные никаким образом не ошибочны.
     * </p>
     *
     * @return {@code true} в случае положительного результата проверки.
     */
    private boolean isValidCashOutCount(Long dbCashOutCount, Long fpCashOutCount) {
        // This is true only when both counts are known and the printer count is neither equal to
        // the database count nor one above it. For example, database 3 with printer 5 fails, while
        // database 3 with printer 4 passes.
        if (notEqualsAndGreaterForOne(fpCashOutCount, dbCashOutCount)) {
            log.warn("Расхождение в счетчиках изъятий: БД - {}; ФР - {}.", dbCashOutCount, fpCashOutCount);
            return false;
        }
        return true;
    }

    /**
     * Проверка  номера последнего КПК в базе данных и ФР.
     * <p>
     * Возвращает {@code true}, если данные никаким образом не ошибочны.
     * </p>
     *
     * @return {@code true} в случае положительного результата проверки.
     */
    private boolean isValidLastKpk(ShiftStatusData dbShiftCounters, ShiftStatusData fpShiftCounters) {
        // A missing counter set on either side counts as a mismatch, so validateShiftCounters
        // stops at this check.
        if (dbShiftCounters == null || fpShiftCounters == null) {
            return false;
        }
        // The printer's last KPK may equal the database value or exceed it by one. Any other
        // difference logs a warning and fails the check.
        if (notEqualsAndGreaterForOne(fpShiftCounters.getLastKpk(), dbShiftCounters.getLastKpk())) {
            log.warn("Расхождение в счетчиках последнего КПК: БД - {}; ФР - {}.", dbShiftCounters.getLastKpk(), fpShiftCounters.getLastKpk());
            return false;
        }
        return true;
    }

    void openShift(DefaultScenarioListener listener, boolean printDocument) {
        log.info("TP: openshift");
        // The loop repeats the whole open sequence for as long as listener.errorTryRepeat returns
        // true after a CashException. Any other exception leaves the loop without a retry.
        boolean repeat = true;
        while (repeat) {
            listener.showStatus("Выполняется открытие смены");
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

    private void openShiftPrintAndSave(boolean printDocument) throws CashException {
        // This stays empty when the printer already has an open shift. That happens when
        // synchronizeShifts calls here to create a database shift for a printer whose shift is
        // already open.
        String fiscalDocNum = "";

        // The printer is asked to open a shift only if it has none open. The database steps below
        // always run, so a retry after a half-finished open does not open the printer shift twice.
        if (!tp.fiscalModule.isShiftOpen()) {
            fiscalDocNum = tp.fiscalModule.openShift(tp.makeCashierFromCurrentUser(), printDocument);
        }
        // The status, shift number and cash amount are read after the open, so the new database
        // shift takes the printer's current values.
        ShiftStatusData shiftData = tp.fiscalModule.getStatusData();
        long fiscalShiftNum = tp.fiscalModule.getShiftNumber();
        tp.checkModule.openShiftNew(shiftData.getRegNum(), tp.fiscalModule.getInfo().getFnNumber(), fiscalShiftNum, shiftData.getCashAmount(), shiftData);

        // сохранение отчёта об открытии смены
        ReportShiftEntity rs = tp.checkModule.createReport(TPUtils.countersToReport(tp.fiscalModule.getShiftCounters(), ReportShiftType.OPEN_SHIFT));
        // The open-shift report gets the printer document number, or the empty string if no
        // printer shift was opened here.
        rs.setFiscalDocNum(fiscalDocNum);
        tp.checkModule.saveReportShift(rs);

    }

    /**
     * Печать X-отчета, сохранение данных об отчете в БД (или удаление в случае ошибки) - по сути полный функционал по
     * печати и сохранению данных X-отчета.
     *
     * @throws FiscalPrinterException
     */
    private void xReportPrintAndSave() throws FiscalPrinterException {
        tp.techProcessEvents.eventPrintX();
        // The report entity is built from the current printer counters before printing. If
        // printing yields no document number, it is removed again below.
        ReportShiftEntity rs = tp.checkModule.createReport(TPUtils.countersToReport(tp.fiscalModule.getShiftCounters(), ReportShiftType.X_REPORT));
        Exception exception = null;
        String compositeDocNum = null;
        try {
            // Any exception is held back so that the database cleanup below always runs before the
            // error goes to the caller.
            compositeDocNum = tp.fiscalModule.printXReport(tp.createFiscalReportData(rs));
        } catch (Exception e) {
            exception = e;
        }
        // A null number means the printer call failed or returned nothing. In that case the report
        // row is deleted instead of kept with no fiscal number.
        if (compositeDocNum == null) {
            log.error("FiscalDocNumber is null after trying to print XReport. ReportShift number {}  will be deleted from DB", rs.getNumber());
            tp.checkModule.deleteDocumentFromDB(rs);
        } else {
            rs.setFiscalDocNum(compositeDocNum);
            tp.checkModule.saveReportShift(rs);
        }
        // Only a FiscalPrinterException is rethrown to the retry loop in XReport. Any other caught
        // exception ends the method once the cleanup above is done.
        if (exception instanceof FiscalPrinterException) {
            log.error("Error printing X report ", exception);
            throw (FiscalPrinterException) exception;
        }
    }

    void XReport(DefaultScenarioListener listener) {
        // Only a FiscalPrinterException from xReportPrintAndSave is offered to the listener for a
        // retry. Each retry builds a new report entity.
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

    void cashIn(CashInScenarioListener listener) {
        // A null result from the listener means the operator cancelled, so nothing is started or
        // printed.
        IntroductionEntity introduction = listener.requireIntroduction();
        if (introduction == null) {
            return;
        }

        tp.techProcessEvents.eventCashInStart();

        log.info("cashIn {}", introduction);
        boolean repeat = true;
        // The same IntroductionEntity is reused on every retry. This works because
        // cashInPrintAndSave clears its id after a failed print.
        while (repeat) {
            try {
                listener.showStatus("Печатается чек внесения");
                cashInPrintAndSave(introduction);
                listener.finish();
                repeat = false;
            } catch (CashException e) {
                repeat = listener.errorTryRepeat(e);
                if (!repeat) {
                    log.error("Error cashIn, introduction={}. {}.Message is '{}'", introduction, e.getClass().getSimpleName(), e.getMessage());
                }
            }
        }

    }

    private void cashInPrintAndSave(IntroductionEntity introduction) throws CashException {
        // The drawer is opened only when a drawer module exists and the amount is non-null and
        // non-zero.
        if (tp.drawerModule != null && introduction.getValue() != null && introduction.getValue() != 0) {
            tp.drawerModule.openDrawer();
        }
        //Сохранение в базу до печати ФД
        tp.checkModule.addIntroduction(introduction);

        // A cash-in is sent as one banknote entry whose value is the whole amount. The count is
        // not set here.
        BankNote bankNote = new BankNote();
        bankNote.setValue(introduction.getValue());

        Money money = new Money();
        money.getBankNotes().add(bankNote);
        money.setOperationType(InventoryOperationType.CASH_IN);
        money.setCashier(tp.makeCashierFromCurrentUser());
        money.setCheckNumber(introduction.getNumber());
        money.setPrintDocument(introduction.isPrintDocument());
        setPosAndShiftIdsFromShift(money);

        // The number of cash-ins in the current shift is read after addIntroduction and passed to
        // the printer along with the document.
        Long counter = tp.checkModule.getCountIntroduction(tp.checkModule.getShift());
        // Records the printer's cash total before this operation, taken from the shift counters'
        // end cash sum.
        introduction.setWasBefore(tp.fiscalModule.getShiftCounters().getSumCashEnd());

        // The entity is saved before printing and saved again with the fiscal number once printing
        // succeeds.
        tp.checkModule.saveIntroduction(introduction);
        try {
            String value = tp.fiscalModule.printMoneyDocument(money, counter);
            introduction.setFiscalDocNum(value);
            tp.checkModule.saveIntroduction(introduction);

            tp.techProcessEvents.eventCashInFinished(introduction.getValue());
        } catch (FiscalPrinterException fpe) {
            // Only a FiscalPrinterException triggers the rollback. The row is deleted and the id
            // is cleared, so the next retry adds the same entity as a new record.
            tp.checkModule.deleteDocumentFromDB(introduction);
            introduction.setId(null);
            throw fpe;
        }
    }

    void cashOut(CashOutScenarioListener listener) {
        // As with cash-in, a null withdrawal means the operator cancelled, and no events fire.
        WithdrawalEntity withdrawal = listener.requireWithdrawals();
        if (withdrawal == null) {
            return;
        }

        log.info("cashOut {}", withdrawal);
        tp.techProcessEvents.eventCashOutStart();

        boolean repeat = true;
        while (repeat) {
            try {
                listener.showStatus("Печатается чек изъятия");
                withdrawalPrintAndSave(withdrawal);
                listener.finish();
                repeat = false;
            } catch (Exception e) {
                repeat = listener.errorTryRepeat(e);
                if (!repeat) {
                    log.error("Error cashOut, withdrawal={}. {}.Message is '{}'", withdrawal, e.getClass().getSimpleName(), e.getMessage());
                }
            }
        }

    }

    /**
     * Печать на ФР документа об изъятии денег, сохранение данных об операции в БД
     */
    private void withdrawalPrintAndSave(WithdrawalEntity withdrawal) throws FiscalPrinterException {
        // The withdrawal is registered and saved before printing. Unlike cash-in, the shift's
        // withdrawal count is read after that save.
        tp.checkModule.addWithdrawal(withdrawal);
        // The printer's current cash total is stored as the amount before the withdrawal.
        // closeShift uses the same path for the automatic withdrawal.
        withdrawal.setWasBefore(tp.fiscalModule.getShiftCounters().getSumCashEnd());
        Money money = withdrawalToMoney(withdrawal);

        tp.checkModule.saveWithdrawal(withdrawal);
        Long counter = tp.checkModule.getCountWithdrawal(tp.checkModule.getShift());
        try {
            String fiscalDocNum = tp.fiscalModule.printMoneyDocument(money, counter);
            withdrawal.setFiscalDocNum(fiscalDocNum);
            tp.checkModule.saveWithdrawal(withdrawal);
            tp.techProcessEvents.eventCashOutFinished(withdrawal.getValue());
        } catch (FiscalPrinterException fpe) {
            // A failed print removes the withdrawal from the database and rethrows, so the retry
            // loop can try again.
            tp.checkModule.deleteDocumentFromDB(withdrawal);
            throw fpe;
        }
    }

    /**
     * Преобразование данных об изъятии в документ изъятия для печати на ФР
     *
     * @return документ изъятия
     */
    private Money withdrawalToMoney(WithdrawalEntity withdrawal) {
        Money money = new Money();

        money.setOperationType(InventoryOperationType.CASH_OUT);
        money.setCashier(tp.makeCashierFromCurrentUser());
        money.setPrintDocument(withdrawal.isPrintDocument());

        // Automatic withdrawals built in closeShift have no number, so the check number is left
        // unset for them.
        if (withdrawal.getNumber() != null) {
            money.setCheckNumber(withdrawal.getNumber());
        }

        setPosAndShiftIdsFromShift(money);

        // Banknote lines come only from the inventories. For an automatic withdrawal there are
        // none, and the whole amount goes through sumCoins.
        setBanknotesFromWithdrawal(withdrawal, money);
        money.setSumCoins(withdrawal.getSumCoins());
        return money;
    }

    /**
     * Установка данных о смене - номер кассы и номер смены.
     *
     * @param money чек внесения/изъятия
     */
    private void setPosAndShiftIdsFromShift(Money money) {
        // With no current shift, the POS id and shift number in the money document are left unset.
        ShiftEntity shift = tp.checkModule.getShift();
        if (shift != null) {
            money.setPosId(shift.getCashNum());
            money.setShiftNum(shift.getNumShift());
        }
    }

    /**
     * Перенос данных о конкретных банкнотах и количестве из сущности withdrawal к методу печати на ФР в money
     *
     * @param withdrawal сущность изъятия
     * @param money      чек внесения/изъятия
     */
    private void setBanknotesFromWithdrawal(WithdrawalEntity withdrawal, Money money) {
        // A null inventory list adds no banknotes. An empty list gives the same result through the
        // loop.
        if (withdrawal.getInventories() == null) {
            return;
        }
        // Sorts the list returned by getInventories in place, in the inventories' natural order,
        // so banknotes are printed in that order.
        Collections.sort(withdrawal.getInventories());
        for (InventoryEntity inventory : withdrawal.getInventories()) {
            BankNote bankNote = new BankNote();
            bankNote.setValue(inventory.getBankNoteValue());
            bankNote.setCount(inventory.getCount());

            money.getBankNotes().add(bankNote);
        }
    }

    void closeShift(CloseShiftListener closeShiftListener, boolean external, boolean printDocument) {
        log.info("Start close shift");
        // Holds the keys of the close steps already done. Retries skip those steps, and the set is
        // handed to the listener both on errors and at the end.
        Set<String> finishDocuments = new HashSet<>();
        try {
            boolean repeat = true;
            // Declared outside the loop so that a Z report printed in an earlier attempt is still
            // available when a retry reaches the post-Z reports.
            ReportShiftEntity reportShift = null;
            while (repeat) {
                try {
                    ShiftEntity shift = tp.checkModule.getShift();
                    if (shift != null) { //смена не закрыта
                        // An automatic withdrawal happens only when the setting is on, the close
                        // was not requested externally, the FN is registered and the step has not
                        // been done yet.
                        if (cashSettings.isAutoWithdrawal()
                                && !finishDocuments.contains("auto_withdrawal")
                                && !external
                                && tp.fiscalModule.getInfo().isFNRegistered()) {
                            log.info("    close shift: print auto withdrawal");
                            // A null current cash counts as 0. In that case no withdrawal is
                            // printed, but the step is still marked done.
                            Long currentCash = Optional.ofNullable(tp.fiscalModule.getCurrentCash()).orElse(0L);
                            if (currentCash > 0) {
                                closeShiftListener.showNewStatus("Выполняется изъятие", false);

                                WithdrawalEntity withdrawal = new WithdrawalEntity();
                                // The whole cash balance is withdrawn as a coins sum with no
                                // banknote breakdown. For example, 15000 gives value 15000 and
                                // sumCoins 15000.
                                withdrawal.setSumCoins(currentCash);
                                withdrawal.setValue(currentCash);
                                withdrawal.setPrintDocument(printDocument);
                                withdrawalPrintAndSave(withdrawal);
                                if (drawerSettings.isOpenOnAutoWithdrawal()) {
                                    tp.drawerModule.openDrawer();
                                }
                            }
                            // This is marked done only after withdrawalPrintAndSave returns. A
                            // print failure leaves it unmarked, so a retry tries the withdrawal
                            // again.
                            finishDocuments.add("auto_withdrawal");
                        }
                        // If the shift is already closed in the database, this branch and the
                        // automatic withdrawal are skipped. reportShift then stays null and the
                        // later reports do not run.
                        if (!finishDocuments.contains("z_report")) {
                            log.info("    close shift: print Z");
                            closeShiftListener.showNewStatus(
                                    printDocument ? "Печатается Z-отчет" : "Выполняется закрытие смены", false);

                            // printZ also closes the database shift, so a retry after this point
                            // sees a null shift and goes straight to the remaining reports.
                            reportShift = printZ(shift, closeShiftListener, printDocument);
                            finishDocuments.add("z_report");

                            if (erpSettings.isMakeReportOnCloseShift()) {
                                closeShiftListener.showNewStatus("Формирование отчета\nдля внешней системы", false);
                                tp.checkModule.makeShiftReportForExternalSystem(reportShift);
                            }
                        }
                    } else {
                        log.info("Shift already closed");
                    }
                    // The post-Z reports need a Z report produced in this call, possibly in an
                    // earlier attempt of the loop.
                    if (finishDocuments.contains("z_report") && reportShift != null) {
                        ShiftEntity shiftEntity = reportShift.getShift();
                        if (cashSettings.isPrintDepartReport()
                                && shiftEntity != null
                                && !finishDocuments.contains("depart_report")) {
                            log.info("    close shift: print departReport");
                            DepartReport departReport = tp.checkModule
                                    .makeDepartReport(shiftEntity.getNumShift(), shiftEntity.getFiscalNum(), shiftEntity.getEklzNum());
                            // The department report is printed only if it has records. Either way
                            // it is marked done.
                            if (!departReport.getRecords().isEmpty()) {
                                closeShiftListener.showNewStatus("Печатается отчет по отделам", false);
                                tp.printDepartReport(departReport);
                            }
                            finishDocuments.add("depart_report");
                        }
                        if (cashSettings.isPrintGoodsReportAfterCloseShift()
                                && shiftEntity != null
                                && !finishDocuments.contains("goods_report")) {
                            GoodsReport goodsReport = tp.checkModule.makeGoodsReport(shiftEntity.getNumShift(), shiftEntity.getEklzNum());
                            // The goods report is marked done only when it is non-empty and
                            // printed. An empty report is rebuilt on each retry.
                            if (!goodsReport.isEmpty()) {
                                log.info("    close shift: print goods_report");
                                closeShiftListener.showNewStatus("Печатается потоварный отчет", false);
                                tp.fiscalModule.printServiceDocument(goodsReport);
                                finishDocuments.add("goods_report");
                            }
                        }
                        // Если нужно печатать отчет по кранам
                        if (egaisSettings.isPrintTapReportOnCloseShift() && tp.geUserModule().checkUserRight(VikiRight.TAPS_VIEW)
                                && !finishDocuments.contains("taps_info_report")) {
                            // Tap lists are grouped by a key made of the first tap's product name,
                            // the control character with code 26 and the product item. Empty lists
                            // are dropped. When keys collide, the first list is kept. The TreeMap
                            // orders the groups by that key.
                            Map<String, List<TapData>> tapMap = tp.catalogModule.getAllTaps().values().stream()
                                    .filter(t -> !t.isEmpty())
                                    .collect(Collectors.toMap(t -> t.get(0).getProductName() + (char) 26 + t.get(0).getProductItem(),
                                            t -> t, (v1, v2) -> v1, TreeMap::new));
                            if (!tapMap.isEmpty()) {
                                closeShiftListener.showNewStatus("Печатается отчет по кранам", false);
                                SimpleServiceDocument simpleServiceDocument = new SimpleServiceDocument();
                                // The title is centered within the printer's row width for
                                // double-height text.
                                simpleServiceDocument
                                        .addText(new Text(StringUtils.center(V.L("Purchase.TapInfo"),
                                                tp.fiscalModule.getMaxCharRow(Font.DOUBLEHEIGHT)), TextSize.DOUBLE_HEIGHT, TextStyle.NORMAL));
                                simpleServiceDocument.addText("");
                                for (String key : tapMap.keySet()) {
                                    List<TapData> dataList = tapMap.get(key);
                                    // Only the part before the code 26 separator is printed as the
                                    // group heading, so the product item does not appear.
                                    simpleServiceDocument.addText(StringUtils.substringBefore(key, String.valueOf((char) 26)));
                                    for (TapData tap : dataList) {
                                        simpleServiceDocument.addTextLines(tap.toPrintString());
                                    }
                                    simpleServiceDocument.addText("");
                                }

                                tp.fiscalModule.printServiceDocument(simpleServiceDocument);
                            }
                            finishDocuments.add("taps_info_report");
                        }
                        // Errors from the bank daily log are logged and not rethrown. The log is
                        // fetched even when it is not printed, which happens for an external close
                        // or when printDocument is false.
                        if (tp.bankModule.isEnabled() && tp.bankModule.isDailyLog() && !finishDocuments.contains("BankDailyLog")) {
                            log.info("    close shift: print bank daily report");
                            try {
                                List<List<String>> dailyLog = tp.bankModule.dailyLog(closeShiftListener);
                                if (printDocument && !external) {
                                    for (List<String> strings : dailyLog) {
                                        tp.fiscalModule.printBankReportDocument(new BankReportDocument(strings));
                                    }
                                }
                            } catch (Exception e) {
                                log.warn("Can't execute bankModule.dailyLog", e);
                            }
                        }
                        // This is outside the bank condition, so the step counts as done even when
                        // the bank module is disabled or the log failed.
                        finishDocuments.add("BankDailyLog");
                        // Печать дневных отчетов платежных систем
                        if (shiftEntity != null) {
                            LocalDateTime shiftStartTime = DateConverters.toLocalDateTime(shiftEntity.getShiftOpen());
                            for (PaymentSystemPlugin plugin : tp.paymentSystemModule.getActiveProcessings()) {
                                // Each active payment system plugin has its own done key. A
                                // failing provider is logged and still marked done, so a retry
                                // does not repeat it.
                                if (finishDocuments.contains("PaymentSystemDailyLog_" + plugin.getProvider())) continue;
                                try {
                                    log.info("    close shift: print internet bank daily report for {}", plugin.getProvider());
                                    List<String> slip = tp.paymentSystemModule.dailyLog(plugin.getProvider(), shiftStartTime, closeShiftListener);
                                    if (CollectionUtils.isNotEmpty(slip)) {
                                        tp.fiscalModule.printBankReportDocument(new BankReportDocument(slip));
                                    }
                                } catch (Exception e) {
                                    log.warn("Can't print internet bank daily report for {}. Exception is «{}»", plugin.getProvider(), e.getMessage());
                                }
                                // Added after the try block, so success and failure both mark this
                                // provider finished.
                                finishDocuments.add("PaymentSystemDailyLog_" + plugin.getProvider());
                            }
                        }
                    }
                    log.info("Finish close shift");
                    repeat = false;
                } catch (Exception e) {
                    log.error("   close shift error: ", e);
                    repeat = closeShiftListener.errorTryRepeat(finishDocuments, e);
                    log.info("   close shift after (repeat = {}", repeat);
                }
            }
        } finally {
            // Runs after the loop ends, whether the close succeeded or the listener declined a
            // retry. An ANALYZE vacuum runs when the setting asks for it.
            if (cashSettings.isUseVacuumDBBeforeCloseShift()) {
                closeShiftListener.showNewStatus("Сервисное обслуживание базы\u00a0данных", false);
                dbService.doVacuumService(VacuumType.ANALYZE);
            }
            // The listener always gets the final set of completed steps, including after a partial
            // close.
            closeShiftListener.finish(finishDocuments);
        }
    }

    /**
     * Печать на ФР Z-отчета, сохранение отчета и закрытие смены в БД.
     */
    private ReportShiftEntity printZ(ShiftEntity shift, CloseShiftListener closeShiftListener, boolean printDocument) throws FiscalPrinterException {
        tp.techProcessEvents.eventPrintZ();

        // The close report is built from the printer counters read before the Z report is printed.
        ReportShiftEntity reportShift = tp.checkModule
                .createReport(TPUtils.countersToReport(tp.fiscalModule.getShiftCounters(), ReportShiftType.CLOSE_SHIFT));
        String fiscalDocNum;
        FiscalPrinterInfo info = tp.fiscalModule.getInfo();
        // With printer counters present and not marked pending, no Z report is printed. The fiscal
        // number is composed as lastKpk;SPND from those counters instead.
        if (tp.fpShiftCounters != null && !tp.fpShiftCounters.getShiftClosurePending()) {
            fiscalDocNum = tp.fpShiftCounters.getLastKpk() + ";" + tp.fpShiftCounters.getSPND();
        } else {
            // Otherwise the printer prints the Z report, given the report data and the shift's
            // last fiscal document number.
            fiscalDocNum = tp.fiscalModule.printZReport(tp.createFiscalReportData(reportShift),
                    tp.checkModule.getLastFiscalDocNum(shift), printDocument);

            // в автономном режиме или в режиме отладки формируем автоматически отчет ЦРПТ
            if (cashSettings.isExportCRPTAutomatic() && (DebugUtils.hasDebugFlag() || info.isAutonomic())) {
                // The CRPT export uses the second export method only when the firmware supports it
                // and useFfd12 is true. It also needs at least one pending notification. Otherwise
                // it falls back to a range export.
                if (info.getFirmware().isExportCrpt2Supported() && info.useFfd12()) {
                    if (tp.fiscalModule.getNotificationsStatus().getTotalNotificationsCount() > 0) {
                        try {
                            Map<Long, byte[]> exportCrpt2Data = tp.fiscalModule.exportCRPT2(message -> Optional.ofNullable(closeShiftListener)
                                            .ifPresent(l -> l.showStatus(message, false)),
                                    percent -> Optional.ofNullable(closeShiftListener).ifPresent(l -> l.percentDone(percent)));

                            Path path = tp.fiscalModule.saveCrpt2ToFile(exportCrpt2Data, message -> Optional.ofNullable(closeShiftListener)
                                    .ifPresent(l -> l.showStatus(message, false)));
                            if (path != null) {
                                // The last document number exported is parsed from the saved
                                // file's name using the printer's CRPT file pattern and the group
                                // "last". A name that does not match leaves the setting unchanged.
                                Matcher matcher = FiscalPrinter.CRPT_FILES_PATTERN.matcher(path.getFileName().toString());
                                if (matcher.matches()) {
                                    cashSettings.setLastCRPTExported(Long.parseLong(matcher.group("last")));
                                }
                                log.warn("    export CRPT report {} by shift {}", path, shift.getNumShift());
                            }
                        } catch (Exception e) {
                            log.warn("    can't export CRPT report by shift {}. Exception: \"{}\"", shift.getNumShift(), e.getMessage());
                        }
                    }
                } else {
                    // The export starts one past the last exported number, with a default of -1.
                    // For example, a stored 120 gives a first number of 121.
                    Long first = cashSettings.getLastCRPTExported(-1L) + 1;
                    // A result of 0 means nothing has been exported yet, so the range starts at
                    // the shift's first fiscal document number, which may be null.
                    if (first == 0) {
                        first = tp.checkModule.getFirstFiscalDocNum(shift);
                    }
                    long last = tp.fiscalModule.getLastFiscalDocumentNumber();
                    // The export runs only if the shift has purchases and the range is non-empty.
                    // For example, first 121 and last 130 exports documents 121 through 130 and
                    // stores 130.
                    if (tp.checkModule.hasPurchases(shift) && first != null && last >= first) {
                        try {
                            Path path = tp.fiscalModule.exportCRPT(first, last,
                                    message -> Optional.ofNullable(closeShiftListener).ifPresent(l -> l.showStatus(message, true)),
                                    percent -> Optional.ofNullable(closeShiftListener).ifPresent(l -> l.percentDone(percent)));
                            // The stored position advances only after exportCRPT returns without
                            // throwing. A failure is logged, so the same range is tried at the
                            // next close.
                            cashSettings.setLastCRPTExported(last);
                            log.warn("    export CRPT report {} by shift {}", path, shift.getNumShift());
                        } catch (Exception e) {
                            log.warn("    can't export CRPT report by shift {} for documents from {} till {}. Exception: \"{}\"",
                                    shift.getNumShift(), first, last, e.getMessage());
                        }
                    }
                }
            }
        }
        reportShift.setFiscalDocNum(fiscalDocNum);

        // The shift's close time is the printer's last fiscal operation date, not the local clock.
        shift.setShiftClose(DateConverters.toDate(tp.fiscalModule.getLastFiscalOperationDate()));
        // The finally block closes the database shift even if saving the report fails. Because of
        // that, a retry in closeShift sees no open shift and does not print Z again.
        try {
            tp.checkModule.saveReportShift(reportShift);

            String eklzNum = info.getFnNumber();
            shift.setEklzNum(eklzNum);
        } finally {
            tp.checkModule.closeShift(shift);
        }
        return reportShift;
    }

    void resetShift() {
        // && binds tighter than ||, so the reset runs if either the database or the printer
        // counters are marked pending closure.
        if (tp.dbShiftCounters != null && tp.dbShiftCounters.getShiftClosurePending() || tp.fpShiftCounters != null && tp.fpShiftCounters.getShiftClosurePending()) {
            if (tp.fpShiftCounters == null) {
                return;
            }
            // The last database shift for the printer's registration number is made current. It is
            // then closed only when TPUtils decides that the database shift should be closed.
            ShiftEntity shift = tp.checkModule.getLastShift(tp.fpShiftCounters.getRegNum());
            if (shift != null) {
                tp.checkModule.setShiftToWork(shift);

                if (TPUtils.isCurrentDBShiftToClose(tp.fpShiftCounters, tp.dbShiftCounters)) {
                    tp.checkModule.closeShift(shift);
                    log.info("Аварийное закрытие смены в БД выполнено.");
                }
            }
        } else {
            // With nothing pending, the printer counters are discarded. printZ will then always
            // print a real Z report.
            tp.fpShiftCounters = null;
        }
    }

    /**
     * Синхронизация смены из состояния фискальника и смены из базы данных.
     */
    protected void synchronizeShifts() {
        try {
            // A FiscalPrinterException from any printer call in this method puts the fiscal module
            // into an error state instead of being thrown.
            ShiftStatusData fpData = tp.fiscalModule.getStatusData();

            // Inconsistent printer data leaves both shared counter fields as they were.
            if (!TPUtils.validateFiscalPrinterStatusData(fpData)) {
                log.error("ФР вернул не консистентные данные по смене: {}", fpData);
                return;
            }
            tp.fpShiftCounters = fpData;
            // A closed printer shift is never treated as pending. Its number is lowered by one, so
            // a printer reporting 12 while closed is compared as 11 in every check below.
            if (!tp.fpShiftCounters.isShiftOpen()) {
                tp.fpShiftCounters.setShiftClosurePending(false);
                tp.fpShiftCounters.setShiftNum(tp.fpShiftCounters.getShiftNum() - 1);
            }
            log.info("fiscalRegNum = {}", fpData.getRegNum());
            ShiftEntity dbShift = tp.checkModule.getLastShift(fpData.getRegNum());
            log.info("dbShift = {}", dbShift);
            // The first close for this registration number. If the printer already has an open
            // shift, a matching database shift and open report are created without printing.
            if (dbShift == null) {
                if (tp.fpShiftCounters.isShiftOpen()) {
                    log.info("Подключен новый ФР с открытой сменой. Создание открытой смены в БД");
                    openShiftPrintAndSave(false);
                }
                return;
            }
            ShiftStatusData dbData = tp.checkModule.getShiftStatusData(dbShift);
            log.info("dbData = {}", dbData);
            if (dbData == null) {
                return;
            }
            // The database counters are stored only after the database status was read. A null
            // status returns early and leaves the previous value in place.
            tp.dbShiftCounters = dbData;
            // оба закрыты - штатная ситуация
            if (dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum()) && !tp.dbShiftCounters.isShiftOpen() && !tp.fpShiftCounters
                    .isShiftOpen()) {
                // Same number and closed on both sides: nothing is pending, and the next shift is
                // opened the normal way.
                log.info("Смены совпадают и закрыты, штатная работа через открытие смены.");
                tp.fpShiftCounters.setShiftClosurePending(false);
                tp.dbShiftCounters.setShiftClosurePending(false);
                log.info("Синхронизация пройдена.");
                return;
            }
            log.info("Database: shiftNum={}, opened={}, purchases={}", dbShift.getNumShift(), tp.dbShiftCounters.isShiftOpen(), dbData.getCountPurchases());
            log.info("FP: shiftNum={}, opened={}", tp.fpShiftCounters.getShiftNum(), tp.fpShiftCounters.isShiftOpen());
            // Смены совпадают, но могут быть разными состояниями (открыто/закрыто), нужно работать по документам для синхронизации
            if ((dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum()) && tp.fpShiftCounters.isShiftOpen())
                    || (dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum() + 1) && !tp.fpShiftCounters
                    .isShiftOpen() && dbData.getCountPurchases() == 0)
                    || (dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum()) && tp.fpShiftCounters.isShiftOpen()
                    && tp.dbShiftCounters.isShiftOpen())) {

                // Reached when the numbers match and the printer shift is open. It is also reached
                // when the database shift is one ahead of a closed printer shift and has no
                // purchases, for example a database shift 11 against a printer that reports 11
                // while closed, compared as 10.
                log.info("Смены совпадают, ожидается синхронизация по документам и счетчикам.");
                if (validateShiftCounters()) {
                    log.info("Счетчики смен совпадают.");
                    tp.checkModule.setShiftToWork(dbShift);
                    // After a successful check, each side is marked pending closure exactly when
                    // its own shift is closed.
                    tp.fpShiftCounters.setShiftClosurePending(!tp.fpShiftCounters.isShiftOpen());
                    tp.dbShiftCounters.setShiftClosurePending(!tp.dbShiftCounters.isShiftOpen());
                    log.info("Синхронизация пройдена.");
                } else {
                    log.warn("Счетчики смен не совпадают, требуется аварийное закрытие смен.");
                }
            } else if (!dbShift.getNumShift().equals(tp.fpShiftCounters.getShiftNum()) && tp.fpShiftCounters
                    .isShiftOpen()) { // аварийное открытие смены в БД
                // Different numbers with an open printer shift: a database shift is created from
                // the printer's number and cash amount, and neither side is marked pending.
                log.warn("Смены не совпадают, ожидается аварийное открытие смены в БД.");
                tp.checkModule.openShiftNew(fpData.getRegNum(),
                        tp.fiscalModule.getInfo().getFnNumber(),
                        fpData.getShiftNum(),
                        fpData.getCashAmount(),
                        fpData);
                tp.fpShiftCounters.setShiftClosurePending(false);
                tp.dbShiftCounters.setShiftClosurePending(false);
            } else { // аварийное закрытие смен на ФР и в БД
                // Every other combination is only logged. For example, matching numbers with a
                // closed printer shift but an open database shift end here.
                log.warn("Смены не совпадают, ожидается аварийное закрытие смен на ФР и в БД.");
            }
        } catch (FiscalPrinterException exception) {
            log.warn("Исключение при получении данных по смене ФР:", exception);
            // The exception message becomes the fiscal module's error state, and the counters read
            // so far stay on tp.
            tp.fiscalModule.setErrorState(exception.getMessage());
        }
    }

    private boolean validateShiftCounters() {
        // The last KPK is checked first, and it also rejects missing counter sets.
        if (!isValidLastKpk(tp.dbShiftCounters, tp.fpShiftCounters)) {
            return false;
        }
        // Для Меркурия счетчики внесений и изъятий не сверяются
        if (tp.fiscalModule.getInfo().getFiscalModel() == VikiFiscalModel.MERCURY) {
            // For the fiscal model matched by this enum constant, only the last KPK is compared,
            // and cash-in and cash-out counts are skipped.
            return true;
        }
        if (!isValidCashInCount(tp.dbShiftCounters.getCountCashIn(), tp.fpShiftCounters.getCountCashIn())) {
            return false;
        }
        return isValidCashOutCount(tp.dbShiftCounters.getCountCashOut(), tp.fpShiftCounters.getCountCashOut());
    }

    /**
     * Проверка количества внесений в базе данных и ФР.
     * <p>
     * Возвращает {@code true}, если данные никаким образом не ошибочны.
     * </p>
     *
     * @return {@code true} в случае положительного результата проверки.
     */
    private boolean isValidCashInCount(Long dbCashInCount, Long fpCashInCount) {
        // Uses the same tolerance as the other counters: the printer count may equal the database
        // count or be one higher.
        if (notEqualsAndGreaterForOne(fpCashInCount, dbCashInCount)) {
            log.warn("Расхождение в счетчиках внесений: БД - {}; ФР - {}.", dbCashInCount, fpCashInCount);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the printer value differs from both db and db + 1. A null printer value
     * never counts as a mismatch, while a null database value with a printer value always does.
     */
    private boolean notEqualsAndGreaterForOne(Long fp, Long db) {
        if (fp == null) return false;
        // For example, with db 5, the printer values 5 and 6 give false, and 4 and 7 give true.
        return db == null || !fp.equals(db) && !fp.equals(db + 1);
    }
}
