/*
 * Builds purchase-level event packets whose only content set here is the event code passed to the
 * parent constructor. The start and end factories choose separate codes for sale and refund
 * purchases. The defer, repeat and restore factories take a purchase but do not read it; each
 * always uses its own fixed code.
 */
package ru.vallera.pos.prismabridge.packets;

import ru.vallera.pos.check.PurchaseEntity;

public class PurchaseStatePacket extends DefaultPacket {

    public final static long SALE_PURCHASE_START_MODE = 4;

    public final static long SALE_PURCHASE_END_MODE = 5;

    public final static long RETURN_PURCHASE_START_MODE = 46;

    public final static long RETURN_PURCHASE_END_MODE = 47;

    public final static long MAKE_DEFER_PURCHASE_MODE = 55;

    public final static long MAKE_REPEAT_PURCHASE_MODE = 71;

    public final static long RESTORE_DEFER_PURCHASE_MODE = 56;

    public PurchaseStatePacket(final long state) {
        super(state);
    }

    public static PurchaseStatePacket createPurchaseStartPacket(final PurchaseEntity purchase) {
        // A refund purchase starts with code 46, a sale with 4.
        return new PurchaseStatePacket((purchase.isRefund()) ? RETURN_PURCHASE_START_MODE : SALE_PURCHASE_START_MODE);
    }

    public static PurchaseStatePacket createPurchaseEndPacket(final PurchaseEntity purchase) {
        // A refund purchase ends with code 47, a sale with 5.
        return new PurchaseStatePacket((purchase.isRefund()) ? RETURN_PURCHASE_END_MODE : SALE_PURCHASE_END_MODE);
    }

    public static PurchaseStatePacket createMakeDeferPurchasePacket(final PurchaseEntity purchase) {
        // The purchase argument is not read; this factory always uses code 55.
        return new PurchaseStatePacket(MAKE_DEFER_PURCHASE_MODE);
    }

    public static PurchaseStatePacket createMakeRepeatPurchasePacket(final PurchaseEntity purchase) {
        return new PurchaseStatePacket(MAKE_REPEAT_PURCHASE_MODE);
    }

    public static PurchaseStatePacket createRestoreDeferPurchasePacket(final PurchaseEntity purchase) {
        return new PurchaseStatePacket(RESTORE_DEFER_PURCHASE_MODE);
    }

}
