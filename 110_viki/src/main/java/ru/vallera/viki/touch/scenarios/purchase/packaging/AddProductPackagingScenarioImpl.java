package ru.vallera.viki.touch.scenarios.purchase.packaging;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.packaging.AddProductPackagingScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductScenario;
import ru.vallera.viki.product.ProductHandler;

public class AddProductPackagingScenarioImpl implements AddProductPackagingScenario {

    @Use
    private AddProductScenario addProduct;

    /**
     * Sets the packaging flag before delegating, so every product added through this scenario
     * carries it.
     */
    @Override
    public void executeWith(ProductHandler product) {
        addProduct.runWith(product.setPackaging(true));
    }
}
