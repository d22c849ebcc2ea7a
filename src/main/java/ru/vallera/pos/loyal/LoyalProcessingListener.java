package ru.vallera.pos.loyal;

import ru.vallera.pos.check.PurchaseEntity;

/**
 * Listens to the discount calculation of a check.
 */
public interface LoyalProcessingListener {

	void eventPurchaseDiscount(PurchaseEntity purchase, Long discount);
}
