/*
 * Scenario for adding product packaging; its parameter is a ProductHandler.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.product.ProductHandler;

public interface AddProductPackagingScenario extends VoidResultScenario<ProductHandler> {
}
