package ru.vallera.pos.prismabridge;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;

/**
 * Keeps one running counter for one check at a time. A different check id restarts it from that
 * check's position count.
 */
public class PositionNumGenerator {

    private Long currentCheckId;
    private long positionNum;

    /**
     * Метод определяет номер соответствующий номеру текущей позиции на кассе.
     * Ориентируется на количество позиций в чеке.
     */

    public long getPositionNum(PositionEntity position, PurchaseEntity purchase) {
        if (position.getNumber() != null && position.getNumber() != -1) {
            // Вернуть номер позиции если он установлен и не равен -1
            return position.getNumber();
        }

        // A new check with 3 positions yields 4, then 5 on the next call, while the id stays the
        // same.
        if (currentCheckId == null || !currentCheckId.equals(purchase.getId())) {
            currentCheckId = purchase.getId();
            positionNum = purchase.getPositions().size();
        }
        positionNum++;
        return positionNum;
    }

    /**
     * Same as getPositionNum but does not increment, so it returns the last number handed out.
     */
    public long getCurrentPositionNum(PositionEntity position, PurchaseEntity purchase) {
        if (position.getNumber() != null && position.getNumber() != -1) {
            // Вернуть номер позиции если он установлен и не равен -1
            return position.getNumber();
        }

        if (currentCheckId == null || !currentCheckId.equals(purchase.getId())) {
            currentCheckId = purchase.getId();
            positionNum = purchase.getPositions().size();
        }
        return positionNum;
    }
}
