/*
 * Builds the blocked-card packet directly from a purchase, cashier and cash number, without using
 * fillDefaultsFields. Each field is set only when its source exists. The position number comes
 * from the last position, so three positions give index 2. The check sum is copied as it is,
 * without the refund sign that DefaultPacket.fillFromPurchase applies.
 */
package ru.vallera.pos.prismabridge.packets;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.user.UserEntity;

/**
 * Пакет о применении заблокированной карты
 */
public class BlockedCardAppliedPacket extends DefaultPacket {
    private static final long MODE = 36L;

    public BlockedCardAppliedPacket(PurchaseEntity purchase, String value, UserEntity user, Long cashNumber) {
        super(MODE);
        setCashNumber(cashNumber);
        if (user != null) {
            setCashierItem(user.getNullSafeTabNumber());
            setCashier(user.getNullSafeName());
        }
        setPurchaseNumber(purchase == null ? null : purchase.getNumber());
        if (purchase != null && purchase.getPositions() != null && !purchase.getPositions().isEmpty()) {
            PositionEntity position = purchase.getPositions().get(purchase.getPositions().size() - 1);
            if(position != null) {
                setPositionNumber(position.getNumber());
            }
        }
        if(purchase != null && purchase.getCheckSumEnd()!=null) {
            setCheckSumEnd(purchase.getCheckSumEnd());
        }
    }
}
