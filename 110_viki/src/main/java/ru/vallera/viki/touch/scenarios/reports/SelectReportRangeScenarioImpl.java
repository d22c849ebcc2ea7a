/*
 * Offers a list of ways to pick a report period and completes with the chosen range: today, a date
 * range via SelectDateRangeScenario, the last closed shift, or a range of shift numbers via
 * InputRangeScenario. Today and the date range yield ReportRangeDate, and the last closed shift
 * yields a ReportRangeLong. Closing the list completes with a void result. CheckService is set by
 * a callback registered in init and is read at the start of executeSynced.
 */
package ru.vallera.viki.touch.scenarios.reports;

import java.util.Optional;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.ShiftEntity;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputRangeScenario;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.core.scenarios.reports.SelectReportRangeScenario;
import ru.vallera.viki.core.utils.ReportRangeDate;
import ru.vallera.viki.core.utils.ReportRangeLong;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class SelectReportRangeScenarioImpl implements SelectReportRangeScenario {

    private CheckService checkService;
    @UI
    private DialogManager dialogManager;
    @Use
    private InputRangeScenario inputRangeScenario;
    @Use
    private SelectDateRangeScenario selectDateRangeScenario;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, s -> checkService = s);
    }

    @Override
    public void executeSynced() {
        ShiftEntity lastClosedShift = checkService.getLastClosedShift();
        // Upper bound for the shift range input; unbounded when no shift has been closed yet
        long lastClosed = lastClosedShift != null ? lastClosedShift.getNumShift() : Integer.MAX_VALUE;
        ListBoxBuilder builder = ListBoxBuilder.of(V.L("Export.SelectReportPeriod"))
                .action(V.L("Export.ToDay", Now.localDate().format(Pattern.DDMMYYYY_dots.formatter())), this::toDay)
                .action(V.L("Export.DateRange"), this::dateRange)
                .close(this::completeScenarioVoidResult);
        // The last-closed-shift entry appears only when such a shift exists. After shift 42, for
        // example, it completes with new ReportRangeLong(42).
        if (lastClosedShift != null) {
            builder.action(V.L("Export.LastClosedShift", lastClosedShift.getNumShift()),
                    () -> completeScenario(new ReportRangeLong(lastClosedShift.getNumShift())));
        }
        // Shift input is bounded from 1 to lastClosed, which is 1 to 42 after shift 42. When the
        // input scenario gives nothing, the result is null rather than a void result.
        builder.action(V.L("Export.ShiftRange"),
                () -> completeScenario(
                        inputRangeScenario.runWith(new InputNumberParameter(V.L("Export.ShiftRange"), 1L, lastClosed))
                                .orElse(null)));
        dialogManager.showDialog(builder.build());
    }

    private void toDay() {
        // Both ends are today's local date, so the range covers a single day.
        completeScenario(new ReportRangeDate(Now.localDate(), Now.localDate()));
    }

    private void dateRange() {
        Optional<ReportRangeDate> reportRangeDate = selectDateRangeScenario.run();
        // A date selection that returns nothing is passed on as null.
        completeScenario(reportRangeDate.orElse(null));
    }

}
