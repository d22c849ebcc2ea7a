/*
 * Binds UIScenario to PurchaseEntity in both type positions, adding no members.
 */
package ru.vallera.viki.core.scenarios.purchase.refund;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.base.UIScenario;

public interface MakeRefundByCheckScenario extends UIScenario<PurchaseEntity, PurchaseEntity> {
}
