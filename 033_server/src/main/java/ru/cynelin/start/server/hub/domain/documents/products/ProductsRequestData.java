/*
 * Converts catalog product entities into ProductData through ProductDataFactory once, at
 * construction, and keeps the resulting list for ProductsRequest.
 */
package ru.cynelin.start.server.hub.domain.documents.products;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.ProductEntity;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.ProductData;
import ru.cynelin.start.server.hub.domain.ProductDataFactory;

public class ProductsRequestData implements BaseRequestData {

    private static final long serialVersionUID = -333719266439915804L;

    private final List<ProductData> products;

    public ProductsRequestData(List<ProductEntity> products) {
        this.products = products.stream()
                .map(ProductDataFactory.INSTANCE::createDataFromProductEntity)
                .collect(Collectors.toList());
    }

    public List<ProductData> getProducts() {
        return products;
    }

    /**
     * The mapped list has one entry per input entity, so this is true exactly when the input list
     * was empty.
     */
    public boolean isEmpty() {
        return products.isEmpty();
    }
}
