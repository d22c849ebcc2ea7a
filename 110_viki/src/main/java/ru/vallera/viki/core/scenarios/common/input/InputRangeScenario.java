/*
 * UI scenario that takes numeric input settings and returns a ReportRangeLong.
 */
package ru.vallera.viki.core.scenarios.common.input;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.utils.ReportRangeLong;

public interface InputRangeScenario extends UIScenario<InputNumberParameter, ReportRangeLong> {
}
