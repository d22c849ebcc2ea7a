/*
 * The products found, as ProductMeta entries; getProducts returns the list as held, or null if it
 * was never set.
 */
package ru.cynelin.start.server.hub.domain.search_product;

import java.util.List;

import ru.cynelin.start.server.hub.domain.ProductMeta;

public class SearchProductResponseData {
    private List<ProductMeta> products;

    public List<ProductMeta> getProducts() {
        return products;
    }
}
