/*
 * Asks how to choose the sales period for a write-off. The answer is either one shift number,
 * returned as a ReportRangeLong, or a date range from SelectDateRangeScenario. Closing the list,
 * or cancelling either input, gives a void or null result, which the caller treats as no
 * selection.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import java.util.Optional;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.WriteOffSellingPeriodScenario;
import ru.vallera.viki.core.scenarios.common.input.InputNumberParameter;
import ru.vallera.viki.core.scenarios.common.input.InputNumberScenario;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.core.utils.ReportRangeLong;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

public class WriteOffSellingPeriodScenarioImpl implements WriteOffSellingPeriodScenario {

    /**
     * UI Для отрисовки диалогов выбора документов.
     */
    @UI
    private DialogManager dialogManager;

    /**
     * Сценарий для выбора диапазона дат.
     */
    @Use
    private SelectDateRangeScenario selectDateRangeScenario;

    /**
     * Сценарий для ввода данных о смене.
     */
    @Use
    private InputNumberScenario inputNumberScenario;


    /**
     * The date range action completes with null when the range dialog is cancelled.
     */
    @Override
    public void executeSynced(String header) {
        dialogManager.showDialog(ListBoxBuilder.of(header)
                .close(this::completeScenarioVoidResult)
                .action(V.L("Egais.Rests.Shift"), this::shift)
                .action(V.L("Egais.Rests.DateRange"), () -> completeScenario(selectDateRangeScenario.run().orElse(null)))
                .build());
    }

    /**
     * The entered number is passed on as a single-value ReportRangeLong. The caller reads it back
     * through getFrom as the shift number.
     */
    private void shift() {
        Optional<Long> shiftNumber = inputNumberScenario.runWith(new InputNumberParameter(V.L("Egais.Rests.InputShift"), 999999L));
        if (shiftNumber.isPresent()) {
            completeScenario(new ReportRangeLong(shiftNumber.get()));
        } else {
            completeScenarioVoidResult();
        }
    }
}
