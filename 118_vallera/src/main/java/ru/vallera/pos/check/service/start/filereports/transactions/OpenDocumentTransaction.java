/*
 * Builds the row that opens a purchase, dated at creation instead of commit time, with the sale,
 * return or tare-opening types.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.PurchaseEntity;

public class OpenDocumentTransaction extends BasePurchaseTransaction {


    public OpenDocumentTransaction(PurchaseEntity purchase) {
        super(purchase);
        setDate(purchase.getDateCreate());
        setTransactionType(TransactionType.OPEN_DOCUMENT);
    }
}
