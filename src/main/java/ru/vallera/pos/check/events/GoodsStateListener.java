package ru.vallera.pos.check.events;

import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;

/**
 * Goods added to or cancelled in the check, looked at, or repeated from another check.
 */
public interface GoodsStateListener {

	void eventAddGoods(PurchaseEntity purchase, PositionEntity position);

	void eventCancelGoods(PurchaseEntity purchase, PositionEntity position);

	void eventGoodInfo(ProductEntity product);

	void eventReturnGoodChangeQuantity(PositionEntity position, Long newQuantity);

	void eventRepeatCheck(PurchaseEntity purchase);
}
