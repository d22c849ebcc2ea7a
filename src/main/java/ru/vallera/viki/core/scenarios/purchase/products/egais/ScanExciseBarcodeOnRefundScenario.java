/*
 * Binds UIScenario to PurchaseEntity in both type positions and also listens for excise and marked
 * barcode events. It adds no members beyond those the listener types bring.
 */
package ru.vallera.viki.core.scenarios.purchase.products.egais;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;

public interface ScanExciseBarcodeOnRefundScenario extends UIScenario<PurchaseEntity, PurchaseEntity>, ExciseEventListener, MarkedBarcodeEventListener {
}
