/*
 * Alcohol sale window that applies on a set of weekdays, keeping the inherited EXCLUSION type,
 * with statistic text prefixed "Разрешено". It is built either fresh, with a new guid and every
 * day, or from a stored limit. updateLimit writes its times and percent back to such a limit.
 */
package ru.vallera.viki.settings;

import java.util.EnumSet;
import java.util.Set;

import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.catalog.limits.AlcoholLimitEntity;
import ru.vallera.pos.utils.GuidUtils;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class BaseAlcoholRestriction extends AbstractRestriction {

	public static final int MAX_RESTRICTIONS = 7;
	private Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);

	public BaseAlcoholRestriction() {
		guid = String.valueOf(GuidUtils.generateGuid());
		// A new restriction starts with every day selected.
		days.addAll(DayOfWeek.decode(DayOfWeek.allDays()));
	}

	public BaseAlcoholRestriction(AlcoholLimitEntity limit) {
		guid = limit.getGuid();
		timeFrom = DateConverters.toLocalTime(limit.getTimeFrom());
		timeTo = DateConverters.toLocalTime(limit.getTimeTo());
		days.addAll(DayOfWeek.decode(limit.getDayOfWeek()));
		setAlcoholPercent(limit.getAlcoholPercent());
	}

	@Override
	public String getStatisticValue() {
		return "Разрешено " + getDescription();
	}

	@Override
	public String getTitle() {
		return getDiapason();
	}

	public String getGuid() {
		return guid;
	}

	public void updateLimit(AlcoholLimitEntity limit) {
		// Both time fields must be set. Only the update date, the times (seconds dropped) and the
		// percent are written, so the entity keeps its guid and days.
		limit.setUpdateDate(DateConverters.toDate(Now.localDateTime()));
		limit.setTimeFrom(makeTime(timeFrom.getHour(), timeFrom.getMinute()));
		limit.setTimeTo(makeTime(timeTo.getHour(), timeTo.getMinute()));
		limit.setAlcoholPercent(getAlcoholPercent());
	}

	public Set<DayOfWeek> getDays() {
		// Returns the live set, so a caller's changes alter this restriction.
		return days;
	}
}
