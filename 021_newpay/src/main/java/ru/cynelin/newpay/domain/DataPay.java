/*
 * Plain holder for seven monetary amounts of a payment. Each amount is a nullable BigDecimal with
 * a getter and a setter, and the class adds a multi-line text form. Unlike the setters of Account,
 * these setters return void.
 */
package ru.cynelin.newpay.domain;

import java.math.BigDecimal;
import java.util.StringJoiner;

public class DataPay {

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
        // Each field goes on its own line after two tabs, and lines are joined by a comma and a
        // newline. The text ends with a newline, a tab and the closing bracket. An unset field
        // prints as null; for example, the first line after the header reads startCost=null.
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
