package ru.cynelin.start.server.hub.domain.documents.invoice;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;

/**
 * Posts an accepted waybill or act to the hub ACCEPT_INVOICE endpoint for the given cashbox.
 */
public class InvoiceRequest extends BaseRequest<HubBaseResponse> {
    public InvoiceRequest(UUID cashbox, InvoiceRequestData invoiceRequestData) {
        super(HubBaseResponse.class, HubMethodMapping.ACCEPT_INVOICE.getUrl(), cashbox, invoiceRequestData);
    }
}
