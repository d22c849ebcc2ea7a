/*
 * Holds the name, sale type and precision of a purchase position's product for the Welcome loyalty
 * exchange. Each setter returns the object, so calls can be chained.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The product of a purchase position.
 */
public class ProductData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private ProductType type;
    /**
     * PurchaseData sets this from the position's precision, and a value below 1 makes the type
     * SCALABLE: a precision of 0.001 gives SCALABLE, and 1 gives COUNTABLE.
     */
    private BigDecimal precision;

    public String getName() {
        return name;
    }

    public ProductData setName(String name) {
        this.name = name;
        return this;
    }

    public ProductType getType() {
        return type;
    }

    public ProductData setType(ProductType type) {
        this.type = type;
        return this;
    }

    public BigDecimal getPrecision() {
        return precision;
    }

    public ProductData setPrecision(BigDecimal precision) {
        this.precision = precision;
        return this;
    }
}
