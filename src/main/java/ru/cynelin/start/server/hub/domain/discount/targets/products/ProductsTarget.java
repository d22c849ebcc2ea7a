/*
 * A target that lists products; getData returns the same list as getProducts, so messages show the
 * product entries.
 */
package ru.cynelin.start.server.hub.domain.discount.targets.products;

import java.util.List;

import ru.cynelin.start.server.hub.domain.discount.targets.Target;

public class ProductsTarget extends Target {
    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }

    @Override
    public Object getData() {
        return products;
    }
}
