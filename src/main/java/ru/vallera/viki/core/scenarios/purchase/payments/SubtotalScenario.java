/*
 * Extends VoidScenario with no type arguments and no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.viki.core.base.VoidScenario;

public interface SubtotalScenario extends VoidScenario {
}
