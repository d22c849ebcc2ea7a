/*
 * Binds UIVoidResultScenario to Boolean, so its runWith takes a Boolean.
 */
package ru.vallera.viki.core.scenarios.purchase;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface CheckOperationAvailableScenario extends UIVoidResultScenario<Boolean> {
}
