/*
 * Scenario type that adds no members to UIVoidScenario.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface RestsExcelExportScenario extends UIVoidScenario {
}
