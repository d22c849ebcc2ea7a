/*
 * Picks a position number: the position's own number when set and not -1, else one derived from
 * the check, with the last check id kept so a second call for the same check returns 1.
 */
package ru.vallera.pos.prismabridge;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;

public class PositionNumGenerator {
	private Long currentCheckId;

	public long getPositionNum(PositionEntity position, PurchaseEntity check) {
		if (position.getNumber() != null && position.getNumber() != -1) {
			return position.getNumber();
		}
		if (currentCheckId != null && currentCheckId.equals(check.getId())) {
			return 1;
		}
		currentCheckId = check.getId();
		return check.getPositions().size() + 1;
	}

	public long getCurrentPositionNum(PositionEntity position, PurchaseEntity check) {
		if (position.getNumber() != null && position.getNumber() != -1) {
			return position.getNumber();
		}
		if (currentCheckId != null && currentCheckId.equals(check.getId())) {
			return 1;
		}
		currentCheckId = check.getId();
		// Unlike getPositionNum, there is no +1 here: a check with three positions yields 3, not
		// 4.
		return check.getPositions().size();
	}
}
