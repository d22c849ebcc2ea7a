/*
 * Shows a date-range input dialog with the date keyboard and completes with a ReportRangeDate
 * built from the accumulated from and to dates. A null accumulator value completes with null. The
 * dialog's cancel action completes with a void result.
 */
package ru.vallera.viki.touch.scenarios.reports;

import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.core.utils.ReportRangeDate;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.dialog.DateRangeAccumulator;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class SelectDateRangeScenarioImpl implements SelectDateRangeScenario {

    @UI
    private DialogManager dialogManager;

    @Override
    public void executeSynced() {
        dialogManager.showInputDialog(
                DialogsSettings.getSelectRangeDialog(V.L("Export.DateRange"),
                        new DateRangeAccumulator(null, s -> completeScenario(s == null ? null :
                                new ReportRangeDate(DateRangeAccumulator.getFrom(s), DateRangeAccumulator.getTo(s)))),
                        this::completeScenarioVoidResult), ShowKeyboardTask.dateTask());
    }

}
