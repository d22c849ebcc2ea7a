package ru.vallera.viki.core.scenarios.reports;

import ru.vallera.viki.core.base.UIVoidParametersScenario;
import ru.vallera.viki.core.utils.ReportRange;

/**
 * <p>Выбор диапазона отчёта.</p>
 *
 */
public interface SelectReportRangeScenario extends UIVoidParametersScenario<ReportRange> {
}
