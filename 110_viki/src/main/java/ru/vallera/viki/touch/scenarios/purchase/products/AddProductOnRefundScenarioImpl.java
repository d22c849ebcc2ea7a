/*
 * Adds a product as a refund line: the handler is marked as a refund, and it goes to the shared
 * add-product scenario only if restriction validation allows it.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductOnRefundScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.ProductRestrictionValidationScenario;
import ru.vallera.viki.product.ProductHandler;

public class AddProductOnRefundScenarioImpl implements AddProductOnRefundScenario {

    @Use
    private AddProductScenario addProduct;

    @Use
    private ProductRestrictionValidationScenario restrictionValidation;

    @Override
    public void executeWith(ProductHandler product) {
        // The flag is set before validation so the validator sees a refund, and it stays set even
        // when validation blocks the add.
        product.setRefund(true);
        if (restrictionValidation.isAllowToSale(product)) {
            addProduct.runWith(product);
        }
    }

}
