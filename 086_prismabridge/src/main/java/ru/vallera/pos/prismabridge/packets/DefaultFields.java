/*
 * Immutable bundle of purchase, user and cash number that DefaultPacket.fillDefaultsFields copies
 * into a packet in that order; references are stored as given, null included.
 */
package ru.vallera.pos.prismabridge.packets;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.user.UserEntity;

public class DefaultFields {
    private PurchaseEntity purchase;
    private UserEntity user;
    private long cashNumber;

    public DefaultFields(PurchaseEntity purchase, UserEntity user, long cashNumber) {
        this.purchase = purchase;
        this.user = user;
        this.cashNumber = cashNumber;
    }

    public PurchaseEntity getPurchase() {
        return purchase;
    }

    public UserEntity getUser() {
        return user;
    }

    public long getCashNumber() {
        return cashNumber;
    }
}
