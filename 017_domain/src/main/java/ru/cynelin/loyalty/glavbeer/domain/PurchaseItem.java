package ru.cynelin.loyalty.glavbeer.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * One receipt line sent to the loyalty service. Its setters each return this, so PurchaseRequest
 * can build a whole line in a single stream expression.
 */
public class PurchaseItem {

    private String id;
    private String name;

    @JsonProperty("measureName")
    private String measureName;

    /**
     * Quantity, price and sumPrice are copied from the position as given; nothing here checks that
     * sumPrice equals quantity times price.
     */
    private BigDecimal quantity;
    private BigDecimal price;

    @JsonProperty("sumPrice")
    private BigDecimal sumPrice;

    /**
     * Per-line discount, which PurchaseRequest passes through BigDecimalConverter.convertMoney
     * before setting it.
     */
    private BigDecimal discount;

    public PurchaseItem setId(String id) {
        this.id = id;
        return this;
    }

    public PurchaseItem setName(String name) {
        this.name = name;
        return this;
    }

    public PurchaseItem setMeasureName(String measureName) {
        this.measureName = measureName;
        return this;
    }

    public PurchaseItem setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public PurchaseItem setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public PurchaseItem setSumPrice(BigDecimal sumPrice) {
        this.sumPrice = sumPrice;
        return this;
    }

    public PurchaseItem setDiscount(BigDecimal discount) {
        this.discount = discount;
        return this;
    }
}
