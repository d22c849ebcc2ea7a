/*
 * Abstract holder of a static factory that returns a plain DefaultPacket with the discount-card
 * mode.
 */
package ru.vallera.pos.prismabridge.packets;

public abstract class CardsStatePacket extends DefaultPacket {

    private static final long DISCOUNT_CARD_APPLIED_MODE = 35L;


    public static DefaultPacket createDiscountCardAppliedPacket() {
        return new DefaultPacket(DISCOUNT_CARD_APPLIED_MODE);
    }

}
