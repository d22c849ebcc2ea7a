/*
 * A ModeScenario that also listens for finish, purchase and receipt barcode events. Like
 * DeferMode, it adds a single setter for the mode to return to.
 */
package ru.vallera.viki.core.scenarios.purchase.refund;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.PurchaseListener;
import ru.vallera.viki.core.events.ReceiptBarcodeEventListener;
import ru.vallera.viki.user.VikiRight;

/**
 * The annotation ties this mode to the VikiRight.REFUND right.
 */
@RequiredRights(VikiRight.REFUND)
public interface RefundByCheckMode extends ModeScenario, FinishEventListener, PurchaseListener, ReceiptBarcodeEventListener {

	/**
	 * Sets which ModeScenario this mode hands back to.
	 */
	void setReturnMode(ModeScenario returnMode);
}
