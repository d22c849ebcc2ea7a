/*
 * Holds the money amounts of a payment as BigDecimal fields with plain getters and setters;
 * nothing here checks or computes how the amounts relate. toString lays the fields out one per
 * line.
 */
package ru.cynelin.yandex.domain;

import java.math.BigDecimal;
import java.util.StringJoiner;

public class DataPay {

    /**
     * BigDecimal keeps the scale it was given, so amounts of 10.0 and 10.00 are stored and printed
     * differently.
     */
    private BigDecimal startCost;
    private BigDecimal cost;
    private BigDecimal tips;
    private BigDecimal cashbackSpend;
    private BigDecimal cashbackClient;
    private BigDecimal eqv;
    private BigDecimal totalCost;

    public BigDecimal getStartCost() {
        return startCost;
    }

    public void setStartCost(BigDecimal startCost) {
        this.startCost = startCost;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public BigDecimal getTips() {
        return tips;
    }

    public void setTips(BigDecimal tips) {
        this.tips = tips;
    }

    public BigDecimal getCashbackSpend() {
        return cashbackSpend;
    }

    public void setCashbackSpend(BigDecimal cashbackSpend) {
        this.cashbackSpend = cashbackSpend;
    }

    public BigDecimal getCashbackClient() {
        return cashbackClient;
    }

    public void setCashbackClient(BigDecimal cashbackClient) {
        this.cashbackClient = cashbackClient;
    }

    public BigDecimal getEqv() {
        return eqv;
    }

    public void setEqv(BigDecimal eqv) {
        this.eqv = eqv;
    }

    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(BigDecimal totalCost) {
        this.totalCost = totalCost;
    }

    @Override
    public String toString() {
        // Output starts with "DataPay[", puts each field on its own tab-indented line with commas
        // between lines, and ends with a tab and "]". Null amounts print as "null".
        return new StringJoiner(",\n", DataPay.class.getSimpleName() + "[\n", "\n\t]")
                .add("\t\tstartCost=" + startCost)
                .add("\t\tcost=" + cost)
                .add("\t\ttips=" + tips)
                .add("\t\tcashbackSpend=" + cashbackSpend)
                .add("\t\tcashbackClient=" + cashbackClient)
                .add("\t\teqv=" + eqv)
                .add("\t\ttotalCost=" + totalCost)
                .toString();
    }
}
