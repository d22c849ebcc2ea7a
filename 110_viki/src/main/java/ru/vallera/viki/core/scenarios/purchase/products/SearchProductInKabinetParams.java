/*
 * Search parameters built from a barcode and a ProductType, with two optional settings added by
 * setters that return this, e.g. new SearchProductInKabinetParams(code,
 * type).setFromPackaging(true).
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import java.math.BigDecimal;

import ru.vallera.pos.kabinet.ProductType;

public class SearchProductInKabinetParams {

    private final String barcode;
    private final ProductType productType;
    /**
     * False until setFromPackaging is called.
     */
    private boolean fromPackaging;
    /**
     * Null until setMaxRetailPrice is called, so readers of the getter must handle null.
     */
    private BigDecimal maxRetailPrice;

    public SearchProductInKabinetParams(String barcode, ProductType productType) {
        this.barcode = barcode;
        this.productType = productType;
    }

    public String getBarcode() {
        return barcode;
    }

    public ProductType getProductType() {
        return productType;
    }

    public BigDecimal getMaxRetailPrice() {
        return maxRetailPrice;
    }

    public SearchProductInKabinetParams setMaxRetailPrice(BigDecimal maxRetailPrice) {
        this.maxRetailPrice = maxRetailPrice;
        return this;
    }

    public boolean isFromPackaging() {
        return fromPackaging;
    }

    public SearchProductInKabinetParams setFromPackaging(boolean fromPackaging) {
        this.fromPackaging = fromPackaging;
        return this;
    }
}
