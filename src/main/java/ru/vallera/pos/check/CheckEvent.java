package ru.vallera.pos.check;

/**
 * Listener of the check service: told when the current check is deleted or cancelled.
 */
public interface CheckEvent {

	void checkDeleted(PurchaseEntity purchase);

	void checkCanceled(PurchaseEntity purchase);
}
