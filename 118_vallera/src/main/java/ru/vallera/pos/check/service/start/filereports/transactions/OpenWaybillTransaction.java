/*
 * Builds the row that opens an acceptance waybill, carrying the act number, the waybill number and
 * the act sum in the common columns.
 */
package ru.vallera.pos.check.service.start.filereports.transactions;

import ru.vallera.pos.check.service.start.filereports.fields.CommonField;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.cynelin.utils.time.DateConverters;

public class OpenWaybillTransaction extends BaseTransaction {
    public OpenWaybillTransaction(Long cashNumber, Long shiftNumber, EgaisWayBill wayBill) {
        super(cashNumber, shiftNumber, Long.valueOf(wayBill.getIdentity()), DateConverters.toDate(wayBill.getWayBillAct().getDate()));

        setTransactionType(TransactionType.OPEN_DOCUMENT);
        add(CommonField.DOCUMENT_TYPE, Integer.toString(DocumentType.SERVICE_OPERATION.getId()));
        add(CommonField.EGAIS_DOCUMENT_TYPE, EgaisDocumentType.ACCEPTANCE.getIndex());
        add(CommonField.EGAIS_DOCUMENT_NUMBER, wayBill.getWayBillAct().getNumber());
        add(CommonField.DOCUMENT_INFORMATION, wayBill.getNumber());
        // The act sum goes raw into column 20. The closing row puts it into the close-document
        // DOCUMENT_SUM and SUM_START columns instead.
        add(CommonField.DOCUMENT_SUM, Long.valueOf(wayBill.getActSum()));
    }
}
