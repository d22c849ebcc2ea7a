/*
 * Works out how far back a document search may reach, as a java.time.Period read from the
 * 'cutOffPeriod' setting of whatever SafeConfiguration the implementing class returns. A missing,
 * unparsable, zero or negative value falls back to three months. Outside debug mode, a period
 * longer than that default is also replaced by it.
 */
package ru.vallera.pos.settings;

import java.time.LocalDate;
import java.time.Period;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.time.Now;

public interface ExpiredSettings {

    Logger log = LoggerFactory.getLogger(ExpiredSettings.class);

    Period DEFAULT_CUTOFF_PERIOD = Period.ofMonths(3);

    SafeConfiguration getSettings();

    /**
     * Сколько месяцев назад мы можем искать документ.
     */
    default Period getCutOffPeriod() {
        String cutOffPeriodValue = getSettings().getString("cutOffPeriod");
        if (cutOffPeriodValue == null) {
            return DEFAULT_CUTOFF_PERIOD;
        }
        try {
            Period cutOff = Period.parse(cutOffPeriodValue);
            if (cutOff.isNegative() || cutOff.isZero()) {
                return DEFAULT_CUTOFF_PERIOD;
            }
            if (DebugUtils.hasDebugFlag()) {
                return cutOff;
            }

            LocalDate now = Now.localDate();
            //не разрешаем установить период больше, чем DEFAULT_CUTOFF_PERIOD
            if (!now.minus(cutOff).isBefore(now.minus(DEFAULT_CUTOFF_PERIOD))) {
                return cutOff;
            }
        } catch (Exception e) {
            log.warn("Unable to parse cutOffPeriod '{}'", cutOffPeriodValue);
        }
        return DEFAULT_CUTOFF_PERIOD;
    }
}
