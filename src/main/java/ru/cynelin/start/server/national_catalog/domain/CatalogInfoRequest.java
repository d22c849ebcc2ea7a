package ru.cynelin.start.server.national_catalog.domain;

import ru.cynelin.domain.BaseRequest;

/**
 * Asks the national catalog about a barcode (GET, with the API key and the barcode as query
 * parameters).
 */
public class CatalogInfoRequest extends BaseRequest<CatalogInfoResponse> {
    public CatalogInfoRequest(String barcode, String apiKey) {
        super(CatalogInfoResponse.class, "v3/product");
        getQueryParameters().put("gtin", barcode);
        getQueryParameters().put("apikey", apiKey);
    }
}
