/*
 * A UIVoidParametersScenario typed with Boolean; adds no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.loyalty;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface StartLoyaltyProgramScenario extends UIVoidParametersScenario<Boolean> {
}
