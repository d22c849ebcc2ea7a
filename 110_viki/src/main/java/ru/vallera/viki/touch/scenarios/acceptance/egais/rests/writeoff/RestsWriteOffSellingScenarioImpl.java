/*
 * Builds sales room write-off acts from sales, either for a shift or for a date range. If the
 * rests were last synced more than ten minutes ago and before the start of the current hour, the
 * user is first warned and may go on or stop. The period comes from WriteOffSellingPeriodScenario.
 * Sales positions from CheckService are turned into acts by EgaisBridge; a non-empty result is
 * stored and returned, and an empty one gives an error dialog.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffSellingScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.WriteOffSellingPeriodScenario;
import ru.vallera.viki.core.utils.ReportRange;
import ru.vallera.viki.core.utils.ReportRangeDate;
import ru.vallera.viki.core.utils.ReportRangeLong;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class RestsWriteOffSellingScenarioImpl implements RestsWriteOffSellingScenario {

    private static final Pattern datePattern = Pattern.DDMMYYYY_dots;

    /**
     * UI Для отрисовки диалогов выбора документов.
     */
    @UI
    private DialogManager dialogs;

    /**
     * Сценарий выбора данных для формирования акта.
     */
    @Use
    private WriteOffSellingPeriodScenario selectPeriod;

    /**
     * Both are filled in asynchronously by init when their beans become available. executeSynced
     * uses them directly, so they must be set by then.
     */
    private EgaisBridge egais;
    private CheckService checkService;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, c -> checkService = c);
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
    }

    /**
     * Example: last sync 09:55, now 10:20, gives 25 minutes, which is over 10, and the sync is
     * before the 10:00 hour, so the warning shows. A sync at 10:05 checked at 10:20 (15 minutes)
     * passes, and so does a sync at 09:58 checked at 10:03 (5 minutes). A missing sync time counts
     * as Integer.MAX_VALUE minutes, so the warning always shows. Declining the warning completes
     * with an empty list rather than a void result.
     */
    @Override
    public void executeSynced() {
        LocalDateTime now = Now.localDateTime();
        LocalDateTime lastSyncTime = egais.getRestsLastSyncTime();
        LocalDateTime nowHour = now.truncatedTo(ChronoUnit.HOURS);
        long minutes = lastSyncTime == null ? Integer.MAX_VALUE : Duration.between(lastSyncTime, Now.localDateTime()).toMinutes();
        if (minutes > 10 && (lastSyncTime == null || lastSyncTime.compareTo(nowHour) < 0)) {
            String description = lastSyncTime == null ? "Остатки никогда не актуализировались." :
                    CSStringUtils.declension("Остатки актуализированы %s назад.", minutes, "минута", "минуты", "минут");
            dialogs.showDialog(DialogsEgais.getRestsExpiredDialog(description +
                    "\nДля правильности заполнения актов списания рекомендуется до выполнения операции актуализировать остатки",
                    this::doOperation, () -> completeScenario(Collections.emptyList())));
        } else {
            doOperation();
        }
    }

    /**
     * The period type is told apart by isDateRange, and the range is cast to match. Cancelling the
     * period choice completes with a void result.
     */
    private void doOperation() {
        Optional<ReportRange> result = selectPeriod.runWith(VikiLang.getString("Export.SelectReportPeriod"));
        if (result.isPresent()) {
            ReportRange reportRange = result.get();
            if (reportRange.isDateRange()) {
                writeOffByDateRange((ReportRangeDate) reportRange, this::saveAct, this::showError);
            } else {
                writeOffByShift((ReportRangeLong) reportRange, this::saveAct, this::showError);
            }
        } else {
            completeScenarioVoidResult();
        }
    }

    /**
     * For a shift range, the "from" value holds the shift number. That number goes both into the
     * act note and into the sales query.
     */
    private void writeOffByShift(ReportRangeLong range, Consumer<List<EgaisRestsAct>> onOk, Consumer<String> fail) {
        long shiftNumber = range.getFrom();
        List<EgaisRestsAct> acts = egais.makeWriteOffShopAct(VikiLang.getString("Egais.Rests.WriteOffByShiftNote", shiftNumber),
                checkService.getSellingPositionsByShift(shiftNumber));
        if (actsIsEmpty(acts)) {
            fail.accept(VikiLang.getString("Egais.Rests.EmptyByShift", shiftNumber));
        } else {
            onOk.accept(acts);
        }
    }

    private void writeOffByDateRange(ReportRangeDate range, Consumer<List<EgaisRestsAct>> onOk, Consumer<String> fail) {
        LocalDate dateFrom = range.getFrom(),
                dateTo = range.getTo();
        List<EgaisRestsAct> acts = egais.makeWriteOffShopAct(VikiLang.getString("Egais.Rests.WriteOffByDateRangeNote", dateFrom.format(datePattern.formatter()),
                dateTo.format(datePattern.formatter())), checkService.getSellingPositionsByDateRange(dateFrom, dateTo));
        if (actsIsEmpty(acts)) {
            fail.accept(VikiLang.getString("Egais.Rests.EmptyByDateRange"));
        } else {
            onOk.accept(acts);
        }
    }

    /**
     * Counts as empty when no acts are returned or every returned act has no positions.
     */
    private boolean actsIsEmpty(Collection<EgaisRestsAct> acts) {
        return acts.isEmpty() || acts.stream().allMatch(EgaisRestsAct::isEmpty);
    }

    /**
     * Every act is inserted before the scenario completes with the same list.
     */
    private void saveAct(List<EgaisRestsAct> acts) {
        acts.forEach(act -> egais.insertRestAct(act));
        completeScenario(acts);
    }

    /**
     * Dismissing the error completes the scenario with a void result, so nothing is stored.
     */
    private void showError(String errorText) {
        dialogs.showDialog(DialogsCommons.getErrorGotItBad(VikiLang.getString("Acceptance.Error.Caption"), errorText, this::completeScenarioVoidResult));
    }
}
