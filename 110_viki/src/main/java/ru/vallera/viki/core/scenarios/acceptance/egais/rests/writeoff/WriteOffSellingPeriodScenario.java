/*
 * UI scenario taking a String and returning a ReportRange for write-off by selling period.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.utils.ReportRange;

public interface WriteOffSellingPeriodScenario extends UIScenario<String, ReportRange> {
}
