/*
 * Adds a product with opened tare, and only after the open-tare restriction check approves it.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductOnTareOpenScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.restrictions.CheckOpenTareRestrictionScenario;
import ru.vallera.viki.product.ProductHandler;

public class AddProductOnTareOpenScenarioImpl implements AddProductOnTareOpenScenario {

    @Use
    private AddProductScenario addProduct;

    @Use
    private CheckOpenTareRestrictionScenario checkOpenTareRestrictionScenario;

    @Override
    public void executeWith(ProductHandler product) {
        if (checkOpenTareRestrictionScenario.runWith(product).orElse(false)) {
            // An empty check result counts as a refusal. The flag is set only after approval, so
            // the check sees the handler without it, and the handler from setTareOpen goes
            // straight to the add scenario.
            addProduct.runWith(product.setTareOpen(true));
        }
    }

}
