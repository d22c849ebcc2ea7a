/*
 * A discount target product, known only by its remId string.
 */
package ru.cynelin.start.server.hub.domain.discount.targets.products;

public class Product {
    private String remId;

    public String getRemId() {
        return remId;
    }
}
