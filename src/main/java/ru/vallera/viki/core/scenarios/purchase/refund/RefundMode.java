/*
 * Mode type for refunds: a ModeScenario that also listens for discount calculation and purchase
 * events, annotated as requiring the REFUND right.
 */
package ru.vallera.viki.core.scenarios.purchase.refund;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.CalculateDiscountsListener;
import ru.vallera.viki.core.events.PurchaseListener;
import ru.vallera.viki.user.VikiRight;

@RequiredRights(VikiRight.REFUND)
public interface RefundMode extends ModeScenario, CalculateDiscountsListener, PurchaseListener {
}
