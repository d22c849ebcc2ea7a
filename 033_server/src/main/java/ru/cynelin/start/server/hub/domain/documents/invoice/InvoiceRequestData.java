/*
 * Builds the body of an invoice acceptance request from one of three document kinds, chosen by
 * runtime type. Header fields (time, id, number, shipper, reason) come from the document.
 * Positions are mapped to InvoicePosition and folded through aggregate, so lines for the same
 * product become one entry with summed quantities and combined excises. Unrecognised documents
 * leave the defaults, which isEmpty reports.
 */
package ru.cynelin.start.server.hub.domain.documents.invoice;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.edo.EdoWayBill;

public class InvoiceRequestData implements BaseRequestData {
    private static final long serialVersionUID = 7634335777169185115L;
    private LocalDateTime acceptTime;
    private String uniqueId;
    private DocumentType documentType;
    private String reason;
    private String waybillNumber;
    private String shipperName;
    private String shipperInn;
    private String shipperKpp;
    /**
     * Starts as an empty list, so isEmpty works even when the constructor fills nothing.
     */
    private List<InvoicePosition> positions = Collections.emptyList();

    /**
     * document: an EGAIS waybill, an EGAIS act or an EDO waybill, handed over by the hub bridge
     * (ExpirableDocument) or the ERP connector (HubSendingDocument).
     */
    public InvoiceRequestData(Object document) {
        // A null or unrecognised document matches no branch, leaving documentType null and
        // positions empty.
        if (document instanceof EgaisWayBill) {
            final EgaisWayBill wayBill = (EgaisWayBill) document;

            acceptTime = wayBill.getActDate();
            documentType = DocumentType.WAYBILL;
            uniqueId = wayBill.getUniqueId();
            waybillNumber = wayBill.getNumber();
            shipperName = wayBill.getShipper().getFullName();
            shipperInn = wayBill.getShipper().getInn();
            shipperKpp = wayBill.getShipper().getKpp();
            // The collect call folds each new position into the list through aggregate instead of
            // appending it blindly.
            positions = wayBill.getPositions().values().stream()
                    .map(InvoicePosition::new)
                    .collect(ArrayList::new, this::aggregate, List::addAll);
        } else if (document instanceof EgaisRestsAct) {
            final EgaisRestsAct restsAct = (EgaisRestsAct) document;

            acceptTime = restsAct.getDate();
            documentType = toDocumentType(restsAct.getActType());
            // For act types with no mapping, only acceptTime has been set. Positions stay empty,
            // so isEmpty returns true.
            if (documentType == null) {
                return;
            }
            uniqueId = restsAct.getUniqueId();
            waybillNumber = restsAct.getNumber();
            reason = restsAct.getReason();

            positions = restsAct.getPositions().values().stream()
                    .map(InvoicePosition::new)
                    .collect(ArrayList::new, this::aggregate, List::addAll);
        } else if (document instanceof EdoWayBill) {
            final EdoWayBill wayBill = (EdoWayBill) document;

            acceptTime = wayBill.getDate();
            documentType = DocumentType.EDO;
            uniqueId = wayBill.getUniqueId();
            waybillNumber = wayBill.getNumber();
            shipperName = wayBill.getShipperName();
            shipperInn = wayBill.getShipperInn();
            shipperKpp = wayBill.getShipperKpp();
            positions = wayBill.getPositions().values().stream()
                    .map(InvoicePosition::new)
                    .collect(ArrayList::new, this::aggregate, List::addAll);
        }
    }

    /**
     * Returns null for act types not listed, which the constructor treats as "skip this act". A
     * null actType throws NullPointerException from the switch.
     */
    private DocumentType toDocumentType(EgaisActType actType) {
        switch (actType) {
            case CHARGE_ON_SALEROOM:
                return DocumentType.CHARGE_ON_SALEROOM;
            case CHARGE_ON_WAREHOUSE:
                return DocumentType.CHARGE_ON_WAREHOUSE;
            case WRITE_OFF_SALEROOM:
                return DocumentType.WRITE_OFF_SALEROOM;
            case WRITE_OFF_WAREHOUSE:
                return DocumentType.WRITE_OFF_WAREHOUSE;
            case RETURN_TO_SHIPPER:
                return DocumentType.RETURN_TO_SHIPPER;
            case INVOICE_FROM_ME:
                return DocumentType.INVOICE_FROM_ME;
            default:
                return null;
        }
    }

    /**
     * Finds an existing entry through equals, which compares only the product. For example, two
     * lines of the same product with amounts 2.0 and 3.0 become one entry with 5.0, and the same
     * happens to waybillAmount. The first entry's forms are kept.
     */
    private void aggregate(List<InvoicePosition> invoicePositions, InvoicePosition invoicePosition) {
        int index = invoicePositions.indexOf(invoicePosition);

        if (index < 0) {
            invoicePositions.add(invoicePosition);
            return;
        }

        final InvoicePosition pos = invoicePositions.get(index);

        pos.setForm1(pos.getForm1())
                .setForm2(pos.getForm2())
                .setAmount(pos.getAmount() + invoicePosition.getAmount())
                .setWaybillAmount(pos.getWaybillAmount() + invoicePosition.getWaybillAmount());

        // Appends into the first entry's own excise collection, so that collection is modified in
        // place.
        pos.getExcises().addAll(invoicePosition.getExcises());
    }


    public List<InvoicePosition> getPositions() {
        return positions;
    }

    /**
     * Kept out of Jackson serialisation so that isEmpty is not written as an "empty" property.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return positions.isEmpty();
    }

    public DocumentType getDocumentType() {
        return documentType;
    }
}
