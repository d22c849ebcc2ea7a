/*
 * Binds UIScenario to ProductEntity and Boolean, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.products.restrictions;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.base.UIScenario;

public interface Tax20ValidationScenario extends UIScenario<ProductEntity, Boolean> {
}
