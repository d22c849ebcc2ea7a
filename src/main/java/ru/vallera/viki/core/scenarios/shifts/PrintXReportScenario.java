/*
 * X report printing type; a VoidScenario without UI and without members.
 */
package ru.vallera.viki.core.scenarios.shifts;

import ru.vallera.viki.core.base.VoidScenario;

public interface PrintXReportScenario extends VoidScenario {
}
