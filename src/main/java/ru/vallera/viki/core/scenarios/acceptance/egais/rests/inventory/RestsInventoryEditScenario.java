/*
 * Subtype of RestsActEditScenario that declares no members of its own.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory;

import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActEditScenario;

public interface RestsInventoryEditScenario extends RestsActEditScenario {
}
