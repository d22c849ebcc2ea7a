/*
 * Binds UIVoidResultScenario to PurchaseItemData, so its runWith takes the item data.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.viki.core.base.UIVoidResultScenario;
import ru.vallera.viki.document.PurchaseItemData;

public interface DeletePositionScenario extends UIVoidResultScenario<PurchaseItemData> {
}
