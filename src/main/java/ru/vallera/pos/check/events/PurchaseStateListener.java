package ru.vallera.pos.check.events;

import ru.vallera.pos.check.PurchaseEntity;

/**
 * A check begins, ends, is deferred or taken back from the deferred ones.
 */
public interface PurchaseStateListener {

	void eventPurchaseStart(PurchaseEntity purchase);

	void eventPurchaseEnd(PurchaseEntity purchase);

	void eventPurchaseDefer(PurchaseEntity purchase);

	void eventPurchaseRestoreDefer(PurchaseEntity purchase);
}
