/*
 * Single alcohol sale rule of one of two kinds: an EXCLUSION tied to one weekday, or a RESTRICTION
 * tied to a date range. It also keeps the days of the base restriction so that isRestrictedDay can
 * tell whether a day is neither its own nor a base day. Instances come from defaults, from a
 * stored limit or from a BaseAlcoholRestriction. They go back to storage through toLimit,
 * updateLimit and addToBaseLimit, and compareTo orders them by weekday or by start date depending
 * on the type.
 */
package ru.vallera.viki.settings;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.catalog.limits.AlcoholLimitEntity;
import ru.vallera.pos.catalog.limits.RestrictionType;
import ru.vallera.pos.utils.GuidUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class VikiSaleRestriction extends AbstractRestriction implements Comparable<VikiSaleRestriction> {

	@Nullable private DayOfWeek day;
	private Set<DayOfWeek> baseRestrictionDays = EnumSet.noneOf(DayOfWeek.class);

	public VikiSaleRestriction() {
		// Covers the whole day, 00:00:00 to 23:59:59, as a RESTRICTION with no dates set.
		timeFrom = LocalTime.of(0, 0, 0);
		timeTo = LocalTime.of(23, 59, 59);
		setType(RestrictionType.RESTRICTION);
	}

	public VikiSaleRestriction(AlcoholLimitEntity limit, EnumSet<DayOfWeek> baseDays) {
		guid = limit.getGuid();
		setDateFrom(DateConverters.toLocalDate(limit.getDateFrom()));
		setDateTo(DateConverters.toLocalDate(limit.getDateTo()));
		timeFrom = DateConverters.toLocalTime(limit.getTimeFrom());
		timeTo = DateConverters.toLocalTime(limit.getTimeTo());
		// A day code equal to DayOfWeek.allDays() means no single day and is stored as null.
		// Otherwise one decoded day is taken, or MO if none decode.
		day = limit.getDayOfWeek().shortValue() == DayOfWeek.allDays()
				? null
				: DayOfWeek.decode(limit.getDayOfWeek()).stream().findAny().orElse(DayOfWeek.MO);
		setType(limit.getType());
		setAlcoholPercent(limit.getAlcoholPercent());
		baseRestrictionDays.addAll(baseDays);
	}

	public VikiSaleRestriction(BaseAlcoholRestriction base) {
		// getTimeTo returns the base's timeFrom field, so each time field is copied into the
		// same-named field. The guid stays null and the type stays the inherited EXCLUSION.
		this.timeFrom = base.getTimeTo();
		this.timeTo = base.getTimeFrom();
		this.baseRestrictionDays.addAll(base.getDays());
		// Picks the smallest base day by DayOfWeek.sundayIsLast, or MO when the base has no days.
		this.day = Arrays.stream(DayOfWeek.values())
				.filter(baseRestrictionDays::contains)
				.min(DayOfWeek.sundayIsLast())
				.orElse(DayOfWeek.MO);
	}

	public @Nullable DayOfWeek getDay() {
		return day;
	}

	@Override
	public VikiSaleRestriction setType(RestrictionType type) {
		super.setType(type);
		return this;
	}

	@Override
	public String getTitle() {
		// A non-EXCLUSION title needs dateFrom set, because it is formatted without a null check.
		return getType() == RestrictionType.EXCLUSION
				? (day != null ? day.getDayName() : "")
				: getDateFrom().format(Pattern.DDMMYYYY_dots.formatter());
	}

	@Override
	public String getStatisticValue() {
		// An EXCLUSION yields "Разрешено в " plus the day name, a space and getDescription(); the
		// other types use "Запрещено " and the start date.
		String prefix = getType() == RestrictionType.EXCLUSION ? "Разрешено в " : "Запрещено ";
		return prefix + getTitle() + " " + getDescription();
	}

	public String getGuid() {
		return guid;
	}

	public AlcoholLimitEntity toLimit() {
		AlcoholLimitEntity limit = new AlcoholLimitEntity();
		// A null day is stored as the all-days code, which the limit constructor reads back as
		// null.
		limit.setDayOfWeek(day != null ? DayOfWeek.encode(EnumSet.of(day)) : DayOfWeek.allDays());
		limit.setCreateDate(DateConverters.toDate(Now.localDateTime()));
		limit.setUpdateDate(DateConverters.toDate(Now.localDateTime()));

		LocalDate dateFrom = getDateFrom();
		LocalDate dateTo = getDateTo();

		limit.setDateFrom(dateFrom != null ? makeDate(dateFrom.getDayOfMonth(), dateFrom.getMonthValue(), dateFrom.getYear()) : null);
		limit.setDateTo(dateTo != null ? makeDate(dateTo.getDayOfMonth(), dateTo.getMonthValue(), dateTo.getYear()) : null);
		// Seconds are dropped, so the default 23:59:59 is stored as 23:59.
		limit.setTimeFrom(timeFrom != null ? makeTime(timeFrom.getHour(), timeFrom.getMinute()) : null);
		limit.setTimeTo(timeTo != null ? makeTime(timeTo.getHour(), timeTo.getMinute()) : null);
		// The entity gets a fresh guid, not this restriction's guid.
		limit.setGuid(String.valueOf(GuidUtils.generateGuid()));
		limit.setMinLiterPrice(0L);
		limit.setName("");
		limit.setAlcoholPercent(BigDecimal.ZERO);
		limit.setType(getType());
		// This call replaces the zero set above, so the restriction's own percent is stored.
		limit.setAlcoholPercent(getAlcoholPercent());
		return limit;
	}

	public void setDay(@Nullable DayOfWeek day) {
		this.day = day;
	}

	public void updateLimit(AlcoholLimitEntity limit) {
		// A null day leaves the entity's day code as it was. Both times must be set, and type,
		// guid and percent are not written.
		if (day != null) limit.setDayOfWeek(DayOfWeek.encode(EnumSet.of(day)));
		limit.setTimeFrom(makeTime(timeFrom.getHour(), timeFrom.getMinute()));
		limit.setTimeTo(makeTime(timeTo.getHour(), timeTo.getMinute()));
		limit.setDateFrom(DateConverters.toDate(getDateFrom()));
		limit.setDateTo(DateConverters.toDate(getDateTo()));
	}

	@Override
	public int compareTo(@NotNull VikiSaleRestriction o) {
		// Only this instance's type picks the rule. Null days or dates, or any other type, compare
		// as equal and give 0.
		switch (getType()) {
			case EXCLUSION:
				return getDay() != null && o.getDay() != null
						? DayOfWeek.sundayIsLast().compare(getDay(), o.getDay())
						: 0;
			case RESTRICTION:
				return getDateFrom() != null && o.getDateFrom() != null
						? getDateFrom().compareTo(o.getDateFrom())
						: 0;
			default:
				return 0;
		}
	}

	public void addToBaseLimit(AlcoholLimitEntity baseLimit) {
		// Adds this day to the base limit's days and stores them again. A null day or a day
		// already present leaves the set unchanged.
		EnumSet<DayOfWeek> baseDays = DayOfWeek.decode(baseLimit.getDayOfWeek());
		if (day != null) {
			baseDays.add(day);
		}
		baseLimit.setDayOfWeek(DayOfWeek.encode(baseDays));
	}

	public boolean isRestrictedDay(DayOfWeek day) {
		// True when the day is neither this restriction's day nor one of the base days.
		return day != this.day && !baseRestrictionDays.contains(day);
	}
}
