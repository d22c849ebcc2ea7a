/*
 * Purchase position exchanged with the loyalty server, each field behind a getter and a chainable
 * setter returning this. Unit prices and row totals each come with and without the discount, as
 * given; nothing here computes one from another.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A purchase position in rubles and units. Several rows with one number are one cash position
 * split by the loyalty server.
 */
public class PositionData implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long; rows sharing one number belong to one cash position, so group them by it rather
     * than by list index.
     */
    private Long number;
    /**
     * BigDecimal, so fractional quantities such as 0.5 fit.
     */
    private BigDecimal quantity;
    private BigDecimal priceWithoutDiscount;
    private BigDecimal price;
    private BigDecimal totalSumWithoutDiscount;
    /**
     * Row total after discount: quantity 2 at price 45 gives 90, against totalSumWithoutDiscount
     * 100 at 50 each.
     */
    private BigDecimal totalSum;
    /**
     * setProduct stores the given object itself, not a copy.
     */
    private ProductData product;

    public Long getNumber() {
        return number;
    }

    public PositionData setNumber(Long number) {
        this.number = number;
        return this;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public PositionData setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPriceWithoutDiscount() {
        return priceWithoutDiscount;
    }

    public PositionData setPriceWithoutDiscount(BigDecimal priceWithoutDiscount) {
        this.priceWithoutDiscount = priceWithoutDiscount;
        return this;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public PositionData setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public BigDecimal getTotalSumWithoutDiscount() {
        return totalSumWithoutDiscount;
    }

    public PositionData setTotalSumWithoutDiscount(BigDecimal totalSumWithoutDiscount) {
        this.totalSumWithoutDiscount = totalSumWithoutDiscount;
        return this;
    }

    public BigDecimal getTotalSum() {
        return totalSum;
    }

    public PositionData setTotalSum(BigDecimal totalSum) {
        this.totalSum = totalSum;
        return this;
    }

    public ProductData getProduct() {
        return product;
    }

    public PositionData setProduct(ProductData product) {
        this.product = product;
        return this;
    }
}
