package ru.cynelin.start.server.crpt.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * The product card of a GTIN from the national catalog, with the long token.
 */
public class FullInfoRequest extends BaseRequest<FullInfoResponse> {
    public FullInfoRequest(String token, String gtin) {
        super(FullInfoResponse.class, String.format("%s/true-api/nk/feed-product", "v3"));
        getHeaderParameters().put("Authorization", "Bearer " + token);
        getQueryParameters().put("gtin", gtin);
    }
}
