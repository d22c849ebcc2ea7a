/*
 * Distinct subtype of RestsActPositionEditScenario that adds no members and keeps the same
 * parameter and result.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.transfer;

import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;

public interface RestsTransferActPositionEditScenario extends RestsActPositionEditScenario {
}
