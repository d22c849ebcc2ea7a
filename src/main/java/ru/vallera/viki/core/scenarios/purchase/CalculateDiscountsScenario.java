/*
 * Binds VoidResultScenario to Boolean, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase;

import ru.vallera.viki.core.base.VoidResultScenario;

public interface CalculateDiscountsScenario extends VoidResultScenario<Boolean> {
}
