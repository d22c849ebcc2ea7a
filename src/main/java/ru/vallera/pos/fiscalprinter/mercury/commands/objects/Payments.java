/*
 * Check payments written only through setters. Every kind is a primitive long, so under
 * Request.MAPPER every kind is sent, as 0 when unset.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * Payment sums of a check in kopecks, by kind; unset kinds are 0.
 */
public class Payments {
    private long cash;
    private long ecash;
    private long prepayment;
    private long credit;
    private long consideration;

    public void setCash(long cash) {
        this.cash = cash;
    }

    public void setEcash(long ecash) {
        this.ecash = ecash;
    }

    public void setPrepayment(long prepayment) {
        this.prepayment = prepayment;
    }

    public void setCredit(long credit) {
        this.credit = credit;
    }

    public void setConsideration(long consideration) {
        this.consideration = consideration;
    }
}
