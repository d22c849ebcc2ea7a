/*
 * Decides whether a discount action applies by the time of day a purchase was created, matching it
 * against the configured periods. errors() gathers messages about the list and from each period,
 * and isConditionExecuted refuses to match while any exist. A purchase matches if it falls in at
 * least one period.
 */
package ru.garveza.setv6.discounts.plugins;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;
import ru.cynelin.utils.time.DateConverters;

public class HoursActionCondition implements IExternalConditionPlugin {

	private List<TimePeriod> timePeriods;

	public HoursActionCondition() {
		super();
	}

	public HoursActionCondition(List<TimePeriod> timePeriods) {
		this.timePeriods = timePeriods;
	}

	@Override
	public List<String> errors() {
		List<String> errors = new ArrayList<String>();
		if (timePeriods == null || timePeriods.isEmpty()) {
			errors.add("Not define hours");
		}
		if (timePeriods != null) {
			for (TimePeriod tp : timePeriods) {
				errors.addAll(tp.getErrors());
			}
		}
		// Null, not an empty list, signals a valid configuration; callers test errors() != null.
		return errors.isEmpty() ? null : errors;
	}

	@Override
	public boolean isConditionExecuted(CalculateSession session, Purchase purchase, AdvertisingActionEntity advertisingAction) {
		if (purchase == null || errors() != null) {
			return false;
		}
		if (timePeriods == null || timePeriods.isEmpty()) {
			return false;
		}
		// Seconds and below are dropped, so a purchase at 05:59:59 is compared as 05:59.
		LocalTime purchaseTime = DateConverters.toLocalTime(purchase.getDateCreate()).truncatedTo(ChronoUnit.MINUTES);
		// Start is inclusive and end exclusive in both ordinary and overnight periods: with 22:00
		// to 06:00, purchases at 22:00 and 05:59 match, while 06:00 does not.
		return timePeriods.stream().anyMatch(t -> {
			LocalTime startTime = t.startTime();
			LocalTime endTime = t.endTime();
			if (startTime.equals(endTime)) {
				// Временной диапазон 24 часа
				return true;
			} else if (endTime.isBefore(startTime)) {
				// Если endTime меньше startTime, значит диапазон охватывает полночь
				return purchaseTime.compareTo(startTime) >= 0 || purchaseTime.isBefore(endTime);
			} else {
				// Если начало меньше конца: начало включается, конец не включается
				return purchaseTime.compareTo(startTime) >= 0 && purchaseTime.isBefore(endTime);
			}
		});
	}

	public List<TimePeriod> getTimePeriods() {
		return timePeriods;
	}

	@Override
	public ActionPluginRegistry getPluginType() {
		return ActionPluginRegistry.CONDITION_HOURS_ACTION;
	}

}
