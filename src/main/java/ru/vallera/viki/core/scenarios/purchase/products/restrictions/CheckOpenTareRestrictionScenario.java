/*
 * Binds UIScenario to ProductHandler and Boolean, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.products.restrictions;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.product.ProductHandler;

public interface CheckOpenTareRestrictionScenario extends UIScenario<ProductHandler, Boolean> {
}
