/*
 * Shift opening type; a VoidScenario, not a UI one, with no members.
 */
package ru.vallera.viki.core.scenarios.shifts;

import ru.vallera.viki.core.base.VoidScenario;

public interface OpenShiftScenario extends VoidScenario {
}
