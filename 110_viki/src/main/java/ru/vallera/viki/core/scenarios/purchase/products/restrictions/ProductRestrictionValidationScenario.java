package ru.vallera.viki.core.scenarios.purchase.products.restrictions;

import java.util.Optional;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.product.ProductHandler;

public interface ProductRestrictionValidationScenario extends UIScenario<ProductHandler, Boolean>, UnhandledBarcodeEventListener {

    /**
     * An empty result from runWith counts as not allowed.
     */
    default boolean isAllowToSale(ProductHandler product) {
        Optional<Boolean> result = runWith(product);
        return result.orElse(false);
    }

    /**
     * Whether the scenario now waits for a barcode to be scanned.
     */
    boolean isBarcodeInputExpected();

    /**
     * Whether the barcode is the one the scenario waits for.
     */
    boolean isExpectedBarcode(String barcode);

}
