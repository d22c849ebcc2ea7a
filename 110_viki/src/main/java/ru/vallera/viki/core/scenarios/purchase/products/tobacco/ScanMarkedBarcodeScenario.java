/*
 * UIScenario from ProductHandler to ProductEntity that also receives marked-barcode and not-excise
 * events through the two listener interfaces it extends; it declares no members.
 */
package ru.vallera.viki.core.scenarios.purchase.products.tobacco;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.NotExciseEventListener;
import ru.vallera.viki.product.ProductHandler;

public interface ScanMarkedBarcodeScenario extends
        UIScenario<ProductHandler, ProductEntity>,
        MarkedBarcodeEventListener,
        NotExciseEventListener {

}
