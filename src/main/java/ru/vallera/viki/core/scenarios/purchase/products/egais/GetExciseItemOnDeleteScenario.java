/*
 * Binds UIScenario to PositionEntity in both type positions and also listens for three kinds of
 * event: excise, marked barcode and non-excise. It adds no members, so every handler comes from
 * those listener types.
 */
package ru.vallera.viki.core.scenarios.purchase.products.egais;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.MarkedBarcodeEventListener;
import ru.vallera.viki.core.events.NotExciseEventListener;

public interface GetExciseItemOnDeleteScenario extends UIScenario<PositionEntity, PositionEntity>, ExciseEventListener, MarkedBarcodeEventListener, NotExciseEventListener {
}
