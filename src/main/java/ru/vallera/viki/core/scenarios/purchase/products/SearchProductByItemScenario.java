/*
 * Binds UIScenario to String and ProductEntity, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.base.UIScenario;

public interface SearchProductByItemScenario extends UIScenario<String, ProductEntity> {
}
