/*
 * Wraps a ProductMeta with an optional final index and a parent link. Equality and hash use meta
 * only, so two instances with equal meta are equal whatever their index or parent.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.Objects;

import ru.vallera.pos.kabinet.KabinetProductData;

public class ProductData implements KabinetProductData {

    private final String index;
    private ProductMeta meta;
    private ProductData parent;

    public ProductMeta getMeta() {
        return meta;
    }

    ProductData(ProductMeta meta, String index) {
        this.meta = meta;
        this.index = index;
    }

    ProductData(ProductMeta meta) {
        this(meta, null);
    }

    public ProductData() {
        this(null, null);
    }

    public void setParent(ProductData parent) {
        this.parent = parent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProductData that = (ProductData) o;
        return Objects.equals(meta, that.meta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(meta);
    }

    /**
     * This changes hashCode, so do not call it while the object is held in a hash-based set or
     * used as a map key.
     */
    public ProductData setMeta(ProductMeta meta) {
        this.meta = meta;
        return this;
    }
}
