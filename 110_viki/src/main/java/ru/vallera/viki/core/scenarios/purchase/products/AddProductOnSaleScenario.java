/*
 * VoidResultScenario over ProductHandler that declares nothing beyond the inherited contract.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.viki.core.base.VoidResultScenario;
import ru.vallera.viki.product.ProductHandler;

public interface AddProductOnSaleScenario extends VoidResultScenario<ProductHandler> {
}
