/*
 * Scenario for clearing a purchase; it declares no members.
 */
package ru.vallera.viki.core.scenarios.purchase;

import ru.vallera.viki.core.base.VoidScenario;

public interface ClearPurchaseScenario extends VoidScenario {
}
