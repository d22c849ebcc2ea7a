package ru.cynelin.start.server.hub.domain.documents.invoice;

/**
 * Kinds of document an invoice request carries. InvoiceRequestData picks WAYBILL, EDO, or a value
 * mapped from an EGAIS act type.
 */
public enum DocumentType {
    EDO,
    WAYBILL,
    CHARGE_ON_SALEROOM,
    CHARGE_ON_WAREHOUSE,
    WRITE_OFF_SALEROOM,
    WRITE_OFF_WAREHOUSE,
    MOVE_TO_SALEROOM,
    MOVE_FROM_SALEROOM,
    RETURN_TO_SHIPPER,
    INVOICE_FROM_ME
}
