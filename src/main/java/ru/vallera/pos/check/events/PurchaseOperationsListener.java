/*
 * Callbacks for actions on a whole check: starting and finishing an annul, starting a deferral,
 * and printing the check or a copy.
 */
package ru.vallera.pos.check.events;

import ru.vallera.pos.check.PurchaseEntity;

/**
 * Operations on the whole check: annulling, deferring, printing.
 */
public interface PurchaseOperationsListener {

	void eventPurchaseStartAnnul(PurchaseEntity purchase);

	void eventPurchaseAnnul(PurchaseEntity purchase);

	void eventPurchaseStartDefer(PurchaseEntity purchase);

	void eventPurchasePrint(PurchaseEntity purchase);

	void eventPurchaseCopyPrint(PurchaseEntity purchase);
}
