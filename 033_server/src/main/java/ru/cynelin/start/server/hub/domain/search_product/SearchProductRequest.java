/*
 * Builds a hub product-search request bound to the SEARCH_PRODUCT URL, sending the barcode inside
 * a SearchProductRequestData payload and expecting a SearchProductResponse.
 */
package ru.cynelin.start.server.hub.domain.search_product;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class SearchProductRequest extends BaseRequest<SearchProductResponse> {
    public SearchProductRequest(UUID requestId, String barcode) {
        super(SearchProductResponse.class, HubMethodMapping.SEARCH_PRODUCT.getUrl(), requestId,
                new SearchProductRequestData(barcode));
    }
}
