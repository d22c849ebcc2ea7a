/*
 * Callbacks about single positions of a check: waiting for goods, adding sale or return positions,
 * deleting them, changing quantity or price, and a refused quantity change; each gets the check
 * and, except the wait, the position.
 */
package ru.vallera.pos.check.events;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;

/**
 * Positions of the check added, deleted or changed.
 */
public interface PositionOperationsListener {

	void eventWaitGoods(PurchaseEntity purchase);

	void eventAddPosition(PurchaseEntity purchase, PositionEntity position);

	void eventAddReturnPosition(PurchaseEntity purchase, PositionEntity position);

	void eventDeletePosition(PurchaseEntity purchase, PositionEntity position);

	void eventChangePositionQuantity(PurchaseEntity purchase, PositionEntity position);

	void eventChangePositionPrice(PurchaseEntity purchase, PositionEntity position);

	void eventPositionQuantityChangeDenied(PurchaseEntity purchase, PositionEntity position);
}
