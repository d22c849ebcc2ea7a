/*
 * Declares persistence operations for loyalty transactions and the advertising-action records kept
 * with purchases: saving and fetching a transaction by id, linking a transaction to a receipt,
 * fetching or saving an action by GUID, and bulk removal of transactions by id.
 */
package ru.vallera.pos.loyal.cash.persistence;

import java.util.Collection;

import ru.vallera.discount.processing.entity.LoyAdvActionInPurchaseEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.pos.check.PurchaseEntity;

public interface LoyTxDao {

    LoyTransactionEntity saveLoyTx(LoyTransactionEntity tx);
    LoyTransactionEntity getLoyTxById(long id);
    LoyTransactionEntity linkTxToReceipt(LoyTransactionEntity tx, PurchaseEntity check);

    LoyAdvActionInPurchaseEntity getLoyAdvActionByGuid(String advActionGuid);
    LoyAdvActionInPurchaseEntity saveLoyAdvAction(LoyAdvActionInPurchaseEntity advAction);
    int removeLoyTxByIds(Collection<Long> loyTxIds);
}
