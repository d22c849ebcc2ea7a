/*
 * Binds UIScenario to ProductHandler and String and also listens for excise and non-excise events.
 * It adds no members beyond those the listener types bring.
 */
package ru.vallera.viki.core.scenarios.purchase.products.egais;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.NotExciseEventListener;
import ru.vallera.viki.product.ProductHandler;

public interface ScanExciseBarcodeScenario extends UIScenario<ProductHandler, String>, ExciseEventListener, NotExciseEventListener {
}
