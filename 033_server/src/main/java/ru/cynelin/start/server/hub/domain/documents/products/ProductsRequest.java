/*
 * Builds the product upload request: the already converted ProductsRequestData goes to the
 * UPLOAD_PRODUCT URL under the given UUID, and a ProductsResponse is expected back.
 */
package ru.cynelin.start.server.hub.domain.documents.products;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.hub.HubMethodMapping;
import ru.cynelin.start.server.hub.domain.documents.ProductsResponse;

public class ProductsRequest extends BaseRequest<ProductsResponse> {

    public ProductsRequest(UUID uuid, ProductsRequestData products) {
        super(ProductsResponse.class,
                HubMethodMapping.UPLOAD_PRODUCT.getUrl(),
                uuid,
                products);
    }
}
