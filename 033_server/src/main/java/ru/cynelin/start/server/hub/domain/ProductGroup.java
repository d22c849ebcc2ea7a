/*
 * Product group codes, each tied to the ProductType it stands for, with lookup by exact constant
 * name falling back to a default group.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.kabinet.ProductType;

public enum ProductGroup {
    lp(ProductType.CLOTHES),
    clothes(ProductType.CLOTHES),
    shoes(ProductType.SHOES),
    tobacco(ProductType.TOBACCO),
    /**
     * Constants declared without an argument use the no-argument constructor and map to COUNTABLE.
     */
    perfumery,
    tires,
    electronics,
    milk,
    bicycle,
    wheelchairs,
    otp(ProductType.TOBACCO),
    water;

    /**
     * Returned by ofName for any name that matches no constant, including null.
     */
    private static final ProductGroup DEFAULT = clothes;

    private final ProductType productType ;

    ProductGroup() {
        this.productType = ProductType.COUNTABLE;
    }

    ProductGroup(ProductType productType) {
        this.productType = productType;
    }

    public static ProductGroup ofName(String name) {
        // Matching is exact and case-sensitive, so "Shoes" yields clothes, not shoes.
        return Arrays.stream(ProductGroup.values()).filter(e -> StringUtils.equals(e.name(), name)).findFirst().orElse(DEFAULT);
    }

    public ProductType getProductType() {
        return productType;
    }
}
