/*
 * Scenario type that adds no members to UIVoidScenario.
 */
package ru.vallera.viki.core.scenarios.catalog;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface ExportTilesScenario extends UIVoidScenario {
}
