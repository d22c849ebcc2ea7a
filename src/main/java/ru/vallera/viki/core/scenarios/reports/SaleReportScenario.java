/*
 * A UIVoidResultScenario typed with ReportType; declares no members beyond that base.
 */
package ru.vallera.viki.core.scenarios.reports;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface SaleReportScenario extends UIVoidResultScenario<ReportType> {
}
