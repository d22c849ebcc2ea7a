/*
 * Binds UIVoidResultScenario to ProductToPurchaseParams, so its runWith takes those product
 * parameters.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import ru.vallera.viki.core.base.UIVoidResultScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ProductToPurchaseParams;

public interface PackagingScenario extends UIVoidResultScenario<ProductToPurchaseParams> {
}
