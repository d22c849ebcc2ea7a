/*
 * Adds a product for sale by running the shared add-product scenario only when restriction
 * validation allows it. The handler is passed on as it is, so any refund or tare flags it already
 * carries are kept.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductOnSaleScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.ProductRestrictionValidationScenario;
import ru.vallera.viki.product.ProductHandler;

public class AddProductOnSaleScenarioImpl implements AddProductOnSaleScenario {

    @Use
    private AddProductScenario addProduct;

    @Use
    private ProductRestrictionValidationScenario restrictionValidation;

    @Override
    public void executeWith(ProductHandler product) {
        if (restrictionValidation.isAllowToSale(product)) {
            addProduct.runWith(product);
        }
    }

}
