/*
 * One line of a finance report: id, time, start and total cost, source, rate, sale token and a
 * returned flag. The time and both costs go through custom deserializers. getSourceDescription and
 * the voided pair are JSON-ignored views computed from source, totalCost and returned.
 */
package ru.cynelin.newpay.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.StringJoiner;

import org.apache.commons.lang3.ObjectUtils;

import ru.cynelin.newpay.json.NewPayLocalDateTimeDeserializer;
import ru.cynelin.newpay.json.NewPayMoneyDeserializer;

public class ReportOperation {

    private int id;

    @JsonDeserialize(using = NewPayLocalDateTimeDeserializer.class)
    private LocalDateTime datetime;

    @JsonDeserialize(using = NewPayMoneyDeserializer.class)
    private BigDecimal startCost;

    @JsonDeserialize(using = NewPayMoneyDeserializer.class)
    private BigDecimal totalCost;

    private String source;

    @JsonProperty("eqvRate")
    private BigDecimal eqvRate;

    private String saleToken;

    private Integer returned;

    public int getId() {
        return id;
    }

    public LocalDateTime getDatetime() {
        return datetime;
    }

    public void setDatetime(LocalDateTime datetime) {
        this.datetime = datetime;
    }

    public BigDecimal getStartCost() {
        return startCost;
    }

    public void setStartCost(BigDecimal startCost) {
        this.startCost = startCost;
    }

    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(BigDecimal totalCost) {
        this.totalCost = totalCost;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @JsonIgnore
    public String getSourceDescription() {
        // The source text must equal a constant name exactly, case included. Otherwise, including
        // when source is null, the sign of totalCost decides. For example, source app yields the
        // app text. Source APP with totalCost 150.00 yields web, and with -150.00 or 0 yields
        // refund.
        return Arrays.stream(ReportOperationType.values())
                .filter(t -> t.name().equals(source))
                .findFirst()
                .orElse(totalCost.compareTo(BigDecimal.ZERO) > 0 ? ReportOperationType.web : ReportOperationType.refund)
                .getDescription();
    }

    public BigDecimal getEqvRate() {
        return eqvRate;
    }

    public void setEqvRate(BigDecimal eqvRate) {
        this.eqvRate = eqvRate;
    }

    public String getSaleToken() {
        return saleToken;
    }

    public void setSaleToken(String saleToken) {
        this.saleToken = saleToken;
    }

    @JsonIgnore
    public boolean isVoided() {
        // A null returned counts as 0, and only the value 1 means voided, so 2 reads as not
        // voided.
        return (int) ObjectUtils.defaultIfNull(returned, 0) == 1;
    }

    @JsonIgnore
    public void setVoided(boolean voided) {
        // Stores 1 or 0, so a round trip through isVoided keeps the value.
        this.returned = voided ? 1 : 0;
    }

    @Override
    public String toString() {
        // Unlike the other fields, the sale token is wrapped in single quotes, so an unset token
        // prints as 'null'.
        return new StringJoiner(", ", ReportOperation.class.getSimpleName() + "[", "]")
                .add("id=" + id)
                .add("datetime=" + datetime)
                .add("startCost=" + startCost)
                .add("totalCost=" + totalCost)
                .add("source=" + source)
                .add("eqvRate=" + eqvRate)
                .add("saleToken='" + saleToken + "'")
                .add("returned=" + returned)
                .toString();
    }
}
