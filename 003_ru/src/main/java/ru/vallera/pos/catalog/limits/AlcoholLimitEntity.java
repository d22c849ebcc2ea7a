/*
 * JPA entity for an alcohol sale limit, stored in cg_limits_alcohol under discriminator ALC. It
 * adds a time window, date range, minimum liter price, encoded weekday set and restriction type to
 * BaseLimitEntity. It is built either from an AlcoholLimitVO or from a BaseAlcoholRestriction, and
 * the weekday set is kept in the form DayOfWeek encodes.
 */
package ru.vallera.pos.catalog.limits;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.vallera.alcohol.ejb.AlcoholLimitVO;
import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.settings.BaseAlcoholRestriction;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

@Entity
@Table(name = "cg_limits_alcohol")
@DiscriminatorValue("ALC")
public class AlcoholLimitEntity extends BaseLimitEntity {

    @Column(name = "time_from")
    private Date timeFrom;

    @Column(name = "time_to")
    private Date timeTo;

    @Column(name = "date_from")
    private Date dateFrom;

    @Column(name = "date_to")
    private Date dateTo;

    @Column(name = "min_liter_price")
    private Long minLiterPrice;

    /**
     * Weekday set as produced by DayOfWeek.encode/addTo/removeFrom; null is read as every day by
     * getDayOfWeek.
     */
    @Column(name = "day_of_week")
    private Short dayOfWeek;

    /**
     * Defaults to EXCLUSION, and neither constructor changes it.
     */
    @Column(name = "type")
    private RestrictionType type = RestrictionType.EXCLUSION;

    public AlcoholLimitEntity() {
    }

    /**
     * Base fields go through super(vo) first; this then copies the limit-specific fields and
     * leaves type at its default.
     */
    public AlcoholLimitEntity(AlcoholLimitVO vo) {
        super(vo);
        timeTo = vo.getTimeTo();
        timeFrom = vo.getTimeFrom();
        dateTo = vo.getDateTo();
        dateFrom = vo.getDateFrom();
        minLiterPrice = vo.getMinLiterPrice();
        setAlcoholPercent(vo.getAlcoholPercent());
        dayOfWeek = vo.getDayOfWeek();
    }

    /**
     * Builds a base limit: create date is set to now, base is true, the minimum liter price is 0
     * and the name is fixed, while days, dates, times, guid and percent come from the restriction.
     */
    public AlcoholLimitEntity(BaseAlcoholRestriction restriction) {
        this.setCreateDate(DateConverters.toDate(Now.localDateTime()));
        dayOfWeek = DayOfWeek.encode(restriction.getDays());
        dateFrom = DateConverters.toDate(restriction.getDateTo());
        dateTo = DateConverters.toDate(restriction.getDateFrom());
        timeFrom = DateConverters.toDate(restriction.getTimeTo());
        timeTo = DateConverters.toDate(restriction.getTimeFrom());

        setGuid(restriction.getGuid());
        setBase(true);
        setAlcoholPercent(restriction.getAlcoholPercent());
        setMinLiterPrice(0L);
        setName("Федеральное ограничение");
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public Long getMinLiterPrice() {
        return minLiterPrice;
    }

    public void setMinLiterPrice(Long minLiterPrice) {
        this.minLiterPrice = minLiterPrice;
    }

    /**
     * A stored null becomes DayOfWeek.allDays(), so callers never get null here.
     */
    public Short getDayOfWeek() {
        if (dayOfWeek == null) {
            return DayOfWeek.allDays();
        }
        return dayOfWeek;
    }

    public AlcoholLimitEntity setDayOfWeek(Short dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
        return this;
    }

    /**
     * Overridden only to narrow the return type so base can be set inside a chain of
     * AlcoholLimitEntity setters.
     */
    @Override
    public AlcoholLimitEntity setBase(boolean base) {
        super.setBase(base);
        return this;
    }

    /**
     * Lets DayOfWeek.addTo fold the day into the current encoded value, which may be null.
     */
    public void addDay(short day) {
        dayOfWeek = DayOfWeek.addTo(dayOfWeek, day);
    }

    public void removeDay(short day) {
        dayOfWeek = DayOfWeek.removeFrom(dayOfWeek, day);
    }

    /**
     * A window counts only when both ends are set; a single bound yields false.
     */
    public boolean hasTime() {
        return timeFrom != null && timeTo != null;
    }

    public RestrictionType getType() {
        return type;
    }

    public AlcoholLimitEntity setType(RestrictionType type) {
        this.type = type;
        return this;
    }

    /**
     * The alcohol content the limit applies to, as the settings show it; empty when it covers all
     * alcohol (no percent or zero).
     */
    public String getAlcoholContentDescription() {
        BigDecimal percent = getAlcoholPercent();
        return percent != null && percent.compareTo(BigDecimal.ZERO) > 0
                ? V.L("Settings.SaleRestrictions.AlcoholContent.WithPercent", BigDecimalConverter.toString(percent))
                : "";
    }
}
