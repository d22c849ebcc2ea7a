/*
 * Binds UIScenario to RefundSearchResult from the refund package and to PurchaseEntity, adding no
 * members of its own.
 */
package ru.vallera.viki.core.scenarios.documents;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchResult;

public interface SearchDocumentByNumberScenario extends UIScenario<RefundSearchResult, PurchaseEntity> {
}
