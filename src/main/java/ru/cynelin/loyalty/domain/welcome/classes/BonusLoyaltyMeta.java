/*
 * Bonus program settings for a customer; every field has a getter and a chainable setter returning
 * this, so a value can be built in one expression.
 */
package ru.cynelin.loyalty.domain.welcome.classes;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The customer's bonus program: entry bonus, accrual and payment rates, the share of a purchase
 * bonuses may pay (percent) and where the program is set up.
 */
public class BonusLoyaltyMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Bonus given once on entry to the program.
     */
    private BigDecimal entryBonus;
    /**
     * Rate at which a purchase accrues bonuses.
     */
    private BigDecimal incomeBonusRate;
    /**
     * Rate at which bonuses pay for a purchase.
     */
    private BigDecimal outgoingBonusRate;
    /**
     * Free text naming where the program is set up; nothing here parses it.
     */
    private String source;
    /**
     * Percent cap on the share of a purchase bonuses may pay: with 30, at most 300 of a 1000
     * purchase.
     */
    private BigDecimal maxPaymentPercentage;

    public BigDecimal getEntryBonus() {
        return entryBonus;
    }

    public BonusLoyaltyMeta setEntryBonus(BigDecimal entryBonus) {
        this.entryBonus = entryBonus;
        return this;
    }

    public BigDecimal getIncomeBonusRate() {
        return incomeBonusRate;
    }

    public BonusLoyaltyMeta setIncomeBonusRate(BigDecimal incomeBonusRate) {
        this.incomeBonusRate = incomeBonusRate;
        return this;
    }

    public BigDecimal getOutgoingBonusRate() {
        return outgoingBonusRate;
    }

    public BonusLoyaltyMeta setOutgoingBonusRate(BigDecimal outgoingBonusRate) {
        this.outgoingBonusRate = outgoingBonusRate;
        return this;
    }

    public String getSource() {
        return source;
    }

    public BonusLoyaltyMeta setSource(String source) {
        this.source = source;
        return this;
    }

    public BigDecimal getMaxPaymentPercentage() {
        return maxPaymentPercentage;
    }

    public BonusLoyaltyMeta setMaxPaymentPercentage(BigDecimal maxPaymentPercentage) {
        this.maxPaymentPercentage = maxPaymentPercentage;
        return this;
    }
}
