package ru.vallera.pos.cards.events;

import ru.vallera.pos.check.PurchaseEntity;

/**
 * A discount card applied to the check, or refused as blocked.
 */
public interface CardsOperationsListener {

	void eventInternalCardApplied(PurchaseEntity purchase, String cardNumber);

	void eventBlockedCardApplied(PurchaseEntity purchase, String cardNumber);
}
