/*
 * UI scenario that takes no parameters and produces a Boolean result.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.loyalty;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface AuthorizationDataScenario extends UIVoidParametersScenario<Boolean> {
}
