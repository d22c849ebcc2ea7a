/*
 * Builds a document-level discount row for one advertising action applied to a purchase, dated at
 * the commit time.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.service.start.filereports.fields.BaseDiscountField;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Purchase;

public class DocumentDiscountTransaction extends BaseDiscountTransaction {
    public DocumentDiscountTransaction(PurchaseEntity purchase, AdvertisingAction4Purchase purchaseAction) {
        super(purchase);

        // Replaces the date that BaseTransaction set, which was the commit date or the creation
        // date when no commit date existed.
        setDate(purchase.getDateCommit());

        setTransactionType(TransactionType.DOCUMENT_DISCOUNT_PERCENT);

        setDiscountFields(purchaseAction.getActionGuid(), purchaseAction.getDiscountValue());

        // The rounding discount is written without discount and scheme codes
        if ("Округление".equals(purchaseAction.getActionName())) {
            // Overwrites any codes that setDiscountFields stored, so both columns are present but
            // empty.
            add(BaseDiscountField.DISCOUNT_CODE, StringUtils.EMPTY);
            add(BaseDiscountField.DISCOUNT_SCHEME_CODE, StringUtils.EMPTY);
        }
    }
}
