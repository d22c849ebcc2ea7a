/*
 * Holds a barcode or an item string, plus an optional ProductType and maxRetailPrice attached
 * through setters that return this.
 */
package ru.vallera.viki.core.scenarios.purchase.products.errors;

import java.math.BigDecimal;

import ru.vallera.pos.kabinet.ProductType;

public class NotFoundProductParams {

    private String barcode;
    private String item;
    private ProductType productType;
    /**
     * Null unless setMaxRetailPrice was called; productType behaves the same way with its own
     * setter.
     */
    private BigDecimal maxRetailPrice;

    /**
     * Private, so instances come only from byBarcode or byItem. Each factory sets one key and
     * leaves the other null, and whichever of getBarcode or getItem returns non-null shows which
     * was used.
     */
    private NotFoundProductParams(String barcode, String item) {
        this.barcode = barcode;
        this.item = item;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getItem() {
        return item;
    }

    public static NotFoundProductParams byBarcode(String barcode) {
        return new NotFoundProductParams(barcode, null);
    }

    public static NotFoundProductParams byItem(String item) {
        return new NotFoundProductParams(null, item);
    }

    public ProductType getProductType() {
        return productType;
    }

    public NotFoundProductParams setProductType(ProductType productType) {
        this.productType = productType;
        return this;
    }

    public BigDecimal getMaxRetailPrice() {
        return maxRetailPrice;
    }

    public NotFoundProductParams setMaxRetailPrice(BigDecimal maxRetailPrice) {
        this.maxRetailPrice = maxRetailPrice;
        return this;
    }
}
