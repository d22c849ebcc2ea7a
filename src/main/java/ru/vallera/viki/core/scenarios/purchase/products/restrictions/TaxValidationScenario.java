/*
 * Binds UIScenario to ProductEntity and Boolean, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.products.restrictions;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.base.UIScenario;

public interface TaxValidationScenario extends UIScenario<ProductEntity, Boolean> {
}
