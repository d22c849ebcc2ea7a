/*
 * Builds the row that closes an acceptance waybill, using the waybill identity as the document
 * number and the act date as the row date.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.service.start.filereports.fields.CloseDocumentField;
import ru.vallera.pos.check.service.start.filereports.fields.CommonField;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.cynelin.utils.time.DateConverters;

public class CloseWaybillTransaction extends BaseTransaction {
    public CloseWaybillTransaction(Long cashNumber, Long shiftNumber, EgaisWayBill wayBill) {
        super(cashNumber, shiftNumber, Long.valueOf(wayBill.getIdentity()), DateConverters.toDate(wayBill.getWayBillAct().getDate()));

        setTransactionType(TransactionType.CLOSE_DOCUMENT);
        // Marks the row as a service operation whose document kind is acceptance.
        add(CommonField.DOCUMENT_TYPE, Integer.toString(DocumentType.SERVICE_OPERATION.getId()));
        add(CommonField.EGAIS_DOCUMENT_TYPE, EgaisDocumentType.ACCEPTANCE.getIndex());
        add(CommonField.DOCUMENT_INFORMATION, wayBill.getNumber());
        add(CloseDocumentField.GOODS_COUNT, Long.valueOf(wayBill.getPositionsCount()));
        // Sums go through the Long overload, so they are written raw and unsigned, not in the
        // currency format that purchase rows use.
        add(CloseDocumentField.DOCUMENT_SUM, Long.valueOf(wayBill.getActSum()));
        add(CloseDocumentField.SUM_START, Long.valueOf(wayBill.getActSum()));
    }
}
