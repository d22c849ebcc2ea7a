package ru.vallera.pos.externalProcessings;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;

/**
 * Outside systems (e.g. EGAIS) told of the stages of a check by the tech process; a failure before
 * fiscalization stops the check.
 */
public interface ExternalProcessings {

	void purchaseCanceled(PurchaseEntity purchase) throws CashException;

	void purchaseFiscalized(PurchaseEntity purchase);

	void purchaseFiscalizedRecovery(PurchaseEntity purchase);

	void deletePosition(PositionEntity position);

	void beforeFiscalize(PurchaseEntity purchase) throws CashException;
}
