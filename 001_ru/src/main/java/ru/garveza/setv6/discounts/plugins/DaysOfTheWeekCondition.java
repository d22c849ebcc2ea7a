/*
 * Condition that holds only on the configured days of the week. The day is taken from the current
 * local date via Now, not from the purchase. The purchase only has to be present, and errors()
 * must report nothing.
 */
package ru.garveza.setv6.discounts.plugins;

import java.time.DayOfWeek;
import java.util.Set;

import ru.vallera.discounts.AdvertisingActionEntity;
import ru.vallera.discounts.enums.ActionPluginRegistry;
import ru.vallera.loyal.calculation.CalculateSession;
import ru.vallera.loyal.check.Purchase;
import ru.vallera.loyal.interfaces.IExternalConditionPlugin;
import ru.cynelin.utils.time.Now;

/**
 * Условие - время действия
 *
 * срабатывает при совпадении дня недели с установленным параметром
 *
 */
public class DaysOfTheWeekCondition implements IExternalConditionPlugin {

    private Set<DayOfWeek> days;

    @Override
    public boolean isConditionExecuted(CalculateSession session, Purchase purchase, AdvertisingActionEntity advertisingAction) {
        if (purchase == null || this.errors() != null) {
            return false;
        }
        // Uses today's day of the week, so the result changes at midnight whatever the purchase
        // time.
        return days.contains(Now.localDate().getDayOfWeek());
    }

    @Override
    public ActionPluginRegistry getPluginType() {
        return ActionPluginRegistry.CONDITION_DAYS_OF_THE_WEEK;
    }
}
