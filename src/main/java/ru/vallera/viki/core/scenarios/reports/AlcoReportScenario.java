/*
 * A UIVoidScenario in the reports package that adds no members.
 */
package ru.vallera.viki.core.scenarios.reports;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface AlcoReportScenario extends UIVoidScenario {
}
