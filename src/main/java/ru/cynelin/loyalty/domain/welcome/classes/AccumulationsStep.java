/*
 * One threshold of an accumulation program as listed in AccumulationsLoyaltyMeta, with chainable
 * setters that return this.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A step of an accumulation program: from this accumulated total on, this discount percent.
 */
public class AccumulationsStep implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal stepTotal;
    /**
     * A percent, so 5 means five percent off, not a fraction like 0.05.
     */
    private BigDecimal discount;

    public BigDecimal getStepTotal() {
        return stepTotal;
    }

    public AccumulationsStep setStepTotal(BigDecimal stepTotal) {
        this.stepTotal = stepTotal;
        return this;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public AccumulationsStep setDiscount(BigDecimal discount) {
        this.discount = discount;
        return this;
    }
}
