package ru.vallera.viki.core.scenarios.reports;

import java.util.Optional;

import ru.vallera.viki.core.base.UIVoidParametersScenario;
import ru.vallera.viki.core.utils.ReportRangeDate;

/**
 * <p>Выбор диапазона дат отчёта.</p>
 *
 */
public interface SelectDateRangeScenario extends UIVoidParametersScenario<ReportRangeDate> {

	/**
	 * The form callers use with a start range. The dialog always starts with an empty range, so
	 * the start range is not passed on.
	 */
	default Optional<ReportRangeDate> runWith(SelectDateRangeParam param) {
		return run();
	}
}
