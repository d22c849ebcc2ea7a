/*
 * Sets the document type and type code of each row built from a purchase, and keeps a minus sign
 * for refunds that the signed helpers put in front of quantities and sums. Tare openings are
 * checked first, so such a purchase stays unsigned even if it is also a refund.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import java.math.BigDecimal;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseType;
import ru.vallera.pos.check.service.start.filereports.fields.IField;
import ru.vallera.pos.currency.CurrencyUtil;

class BasePurchaseTransaction extends BaseTransaction {
    private String sign = "";
    BasePurchaseTransaction(PurchaseEntity purchase) {
        super(purchase);

        DocumentType docType = DocumentType.SALE;
        DocumentTypeCode documentTypeCode = DocumentTypeCode.SALE;

        if (purchase.getPurchaseType() == PurchaseType.TARE_OPENING) {
            docType = DocumentType.TARE_OPENING;
            documentTypeCode = DocumentTypeCode.TARE_OPENING;
        } else if (purchase.isRefund()) {
            sign = "-";
            docType = DocumentType.RETURN;
            documentTypeCode = DocumentTypeCode.RETURN;
        }

        setDocumentType(docType);
        setDocumentTypeCode(documentTypeCode);
    }

    /**
     * Reads the quantity as thousandths: 1500 becomes 1.500, or -1.500 for a refund. A null
     * quantity leaves the column unset.
     */
    void addSignQuantity(IField field, Long quantity) {
        if (quantity != null) {
            add(field, sign + BigDecimal.valueOf(quantity, 3));
        }
    }

    /**
     * Formats the sum through CurrencyUtil and then prefixes the stored sign. A null sum leaves
     * the column unset.
     */
    void addSignSum(IField field, Long sum) {
        if (sum != null) {
            add(field, sign + CurrencyUtil.formatSum(sum));
        }
    }
}
