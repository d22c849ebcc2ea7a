/*
 * Holds an accumulation program's figures for a customer; the total and the steps have chainable
 * setters, while the next-step amount and discount have only getters.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * The customer's accumulation program: the total accumulated, the steps, and how far and to what
 * discount the next step is.
 */
public class AccumulationsLoyaltyMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal accumulatedTotal;
    /**
     * Each step pairs a threshold total with a discount; no default list is given, so this is null
     * until set.
     */
    private List<AccumulationsStep> accumulationsSteps;
    private BigDecimal nextStepReminder;
    private BigDecimal nextStepDiscount;

    public BigDecimal getAccumulatedTotal() {
        return accumulatedTotal;
    }

    public AccumulationsLoyaltyMeta setAccumulatedTotal(BigDecimal accumulatedTotal) {
        this.accumulatedTotal = accumulatedTotal;
        return this;
    }

    public List<AccumulationsStep> getAccumulationsSteps() {
        return accumulationsSteps;
    }

    public AccumulationsLoyaltyMeta setAccumulationsSteps(List<AccumulationsStep> accumulationsSteps) {
        this.accumulationsSteps = accumulationsSteps;
        return this;
    }

    /**
     * No setter exists, so code can only read this value after it is filled from outside.
     */
    public BigDecimal getNextStepReminder() {
        return nextStepReminder;
    }

    public BigDecimal getNextStepDiscount() {
        return nextStepDiscount;
    }
}
