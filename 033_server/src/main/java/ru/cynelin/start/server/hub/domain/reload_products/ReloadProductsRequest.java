/*
 * Builds a RELOAD_PRODUCTS call that carries only the request id, with no data object, and reads
 * the reply as ReloadProductsResponse.
 */
package ru.cynelin.start.server.hub.domain.reload_products;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;

public class ReloadProductsRequest extends BaseRequest<ReloadProductsResponse> {

    public ReloadProductsRequest(UUID requestId) {
        super(ReloadProductsResponse.class, HubMethodMapping.RELOAD_PRODUCTS.getUrl(), requestId);
    }
}
