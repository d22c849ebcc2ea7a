/*
 * Loyalty packet subclass with one factory for the purchase-discount mode and no fields of its
 * own.
 */
package ru.vallera.pos.prismabridge.packets;

public class LoyalProcessingPacket extends DefaultPacket {
    private static final long PURCHASE_DISCOUNT_MODE = 52L;

    public LoyalProcessingPacket(long mode) {
        super(mode);
    }

    public static LoyalProcessingPacket createPurchaseDiscountPacket() {
        return new LoyalProcessingPacket(PURCHASE_DISCOUNT_MODE);
    }
}
