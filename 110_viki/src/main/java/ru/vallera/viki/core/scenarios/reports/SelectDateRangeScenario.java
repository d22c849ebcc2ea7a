package ru.vallera.viki.core.scenarios.reports;

import ru.vallera.viki.core.base.UIVoidParametersScenario;
import ru.vallera.viki.core.utils.ReportRangeDate;

/**
 * <p>Выбор диапазона дат отчёта.</p>
 *
 */
public interface SelectDateRangeScenario extends UIVoidParametersScenario<ReportRangeDate> {
}
