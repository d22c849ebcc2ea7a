package ru.cynelin.loyalty.domain.welcome;

import java.util.UUID;

/**
 * An operation on a calculated purchase (remId): with the fiscal document and FN number once the
 * receipt is printed.
 */
public class PurchaseOperationRequest extends AuthorizedRequest<BaseResponse> {
    private final UUID remId;
    private final Long fiscalDocumentNumber;
    private final String fnNumber;

    protected PurchaseOperationRequest(String url, String token, UUID cashUUID, UUID remId, Long fiscalDocumentNumber, String fnNumber) {
        super(BaseResponse.class, url, token, cashUUID);
        this.remId = remId;
        this.fiscalDocumentNumber = fiscalDocumentNumber;
        this.fnNumber = fnNumber;
    }

    public UUID getRemId() {
        return remId;
    }

    public Long getFiscalDocumentNumber() {
        return fiscalDocumentNumber;
    }

    public String getFnNumber() {
        return fnNumber;
    }
}
