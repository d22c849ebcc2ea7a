/*
 * Models one line of a finance report read from JSON, with datetime and both cost fields passed
 * through the Yandex Pay deserializers. Besides plain accessors, it derives a readable
 * payment-type text, a voided flag from the integer returned field, and a local wall-clock time
 * from the zoned timestamp.
 */
package ru.cynelin.yandex.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.StringJoiner;

import org.apache.commons.lang3.ObjectUtils;

import ru.cynelin.utils.time.Now;
import ru.cynelin.yandex.json.YandexPayLocalDateTimeDeserializer;
import ru.cynelin.yandex.json.YandexPayMoneyDeserializer;

public class ReportOperation {

    private long id;
    @JsonDeserialize(using = YandexPayLocalDateTimeDeserializer.class)
    private ZonedDateTime datetime;
    @JsonDeserialize(using = YandexPayMoneyDeserializer.class)
    private BigDecimal startCost;
    @JsonDeserialize(using = YandexPayMoneyDeserializer.class)
    private BigDecimal totalCost;
    private String source;
    @JsonProperty(value = "eqvRate")
    private BigDecimal eqvRate;
    private String saleToken;
    private Integer returned;

    public long getId() {
        return id;
    }

    public ZonedDateTime getDatetime() {
        return datetime;
    }

    public void setDatetime(ZonedDateTime datetime) {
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

    /**
     * Тип оплаты строкой
     */
    @JsonIgnore
    public String getSourceDescription() {
        // source must match a ReportOperationType constant name exactly, case included. For
        // example, "app" gives that type's text. When nothing matches, a positive totalCost picks
        // web and zero or negative picks refund: null source with 150.00 gives web's text, with
        // -150.00 refund's. The orElse argument is evaluated on every call, so totalCost must be
        // non-null even when source matches.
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
        // A null returned counts as 0, and only the value 1 marks the operation voided. 2 or any
        // other number reads as not voided.
        return ObjectUtils.defaultIfNull(returned, 0) == 1;
    }

    @JsonIgnore
    public void setVoided(boolean voided) {
        // Stores 1 or 0, so isVoided reads back exactly the flag set here.
        this.returned = (voided ? 1 : 0);
    }

    @Override
    public String toString() {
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

    @JsonIgnore
    public LocalDateTime getLocalDateTime() {
        // Converts the stored instant to the wall-clock time of the zone Now reports. datetime
        // must be non-null. For example, 12:00 at +03:00 with local zone Asia/Yekaterinburg
        // (+05:00) gives 14:00.
        ZoneId localZone = Now.zonedDateTime().getZone();
        ZoneId moscowZone = ZoneId.of("Europe/Moscow");

        // When the local zone is Europe/Moscow, the stored local part is returned without any
        // conversion.
        if (localZone.equals(moscowZone)) {
            return datetime.toLocalDateTime(); // Если совпадает, то переводить не нужно
        } else {
            return datetime
                    .withZoneSameInstant(localZone)
                    .toLocalDateTime();
        }
    }
}
