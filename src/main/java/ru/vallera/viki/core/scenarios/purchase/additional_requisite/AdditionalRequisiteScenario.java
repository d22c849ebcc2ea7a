/*
 * Binds UIVoidResultScenario to PurchaseEntity, so its runWith takes a purchase entity.
 */
package ru.vallera.viki.core.scenarios.purchase.additional_requisite;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface AdditionalRequisiteScenario extends UIVoidResultScenario<PurchaseEntity> {
}
