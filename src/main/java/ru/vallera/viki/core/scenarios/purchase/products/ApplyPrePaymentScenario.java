/*
 * Extends UIVoidScenario with no type arguments and no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface ApplyPrePaymentScenario extends UIVoidScenario {
}
