/*
 * Catalog product read from a Kontur Market task. It has no setters and no constructor arguments,
 * so whatever builds an instance must write its fields directly. Object fields stay null when the
 * task omits them. Primitive fields take their Java defaults instead, except precision.
 */
package ru.cynelin.start.server.kontur_market.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;

import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.start.catalog.GoodsAttribute;

/**
 * A product of the Kontur Market catalog, as it comes in an insert_products task. Exposes getters
 * only; every object field may be null.
 */
public class KonturMarketProduct implements Serializable {

    private UUID id;
    private String name;
    private String measureCode;
    /**
     * Starts at 1.0, so a task without precision still yields 1.0 and not 0.
     */
    private double precision = 1.0;
    private String vendorCode;
    private Set<String> barcodes;
    private ProductType type;
    private String alcoholTypeCode;
    private BigDecimal alcContent;
    private BigDecimal bottleVolume;
    private String category;
    private BigDecimal price;
    private TaxMeta tax;
    private GoodsAttribute goodsAttribute;
    /**
     * A primitive, so it is false when the task omits it and is never null.
     */
    private boolean marked;
    private CRPTProductGroup crptProductGroup;
    private boolean excise;
    private String inventCode;

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMeasureCode() {
        return measureCode;
    }

    /**
     * Never null; 1.0 unless the task gives another value.
     */
    public double getPrecision() {
        return precision;
    }

    public String getVendorCode() {
        return vendorCode;
    }

    public Set<String> getBarcodes() {
        // Returns the held set itself, not a copy, so a caller's changes reach this product.
        return barcodes;
    }

    public ProductType getType() {
        return type;
    }

    public String getAlcoholTypeCode() {
        return alcoholTypeCode;
    }

    public BigDecimal getAlcContent() {
        return alcContent;
    }

    public BigDecimal getBottleVolume() {
        return bottleVolume;
    }

    public String getCategory() {
        return category;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public TaxMeta getTax() {
        return tax;
    }

    public GoodsAttribute getGoodsAttribute() {
        return goodsAttribute;
    }

    public boolean isMarked() {
        // false whenever the task does not set it.
        return marked;
    }

    public CRPTProductGroup getCrptProductGroup() {
        return crptProductGroup;
    }

    public boolean isExcise() {
        // Like marked, false when absent, since it cannot hold null.
        return excise;
    }

    public String getInventCode() {
        return inventCode;
    }
}
