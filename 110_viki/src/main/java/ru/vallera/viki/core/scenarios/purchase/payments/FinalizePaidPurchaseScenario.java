/*
 * UIVoidScenario subtype that adds no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface FinalizePaidPurchaseScenario extends UIVoidScenario {
}
