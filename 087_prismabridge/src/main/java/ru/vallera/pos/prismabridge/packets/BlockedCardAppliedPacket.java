/*
 * Builds a mode-36 packet, filling cash number, cashier tab number and name, purchase number, last
 * position number and final check sum from whichever inputs are present.
 */
package ru.vallera.pos.prismabridge.packets;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.user.UserEntity;

public class BlockedCardAppliedPacket extends DefaultPacket {

	private static final long MODE = 36;

	public BlockedCardAppliedPacket(PurchaseEntity purchase, String cardNumber, UserEntity cashier, Long cashNumber) {
		super(MODE);
		setCashNumber(cashNumber);
		if (cashier != null) {
			setCashierItem(cashier.getNullSafeTabNumber());
			setCashier(cashier.getNullSafeName());
		}
		setPurchaseNumber(purchase == null ? null : purchase.getNumber());

		// The last position is read only when the list is non-null and non-empty; otherwise the
		// position number stays unset.
		if (purchase != null && purchase.getPositions() != null && !purchase.getPositions().isEmpty()) {
			PositionEntity lastPosition = purchase.getLastPosition();
			if (lastPosition != null) {
				setPositionNumber(lastPosition.getNumber());
			}
		}

		if (purchase != null && purchase.getCheckSumEnd() != null) {
			setCheckSumEnd(purchase.getCheckSumEnd());
		}
	}
}
