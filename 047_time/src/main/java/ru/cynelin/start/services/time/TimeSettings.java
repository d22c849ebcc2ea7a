/*
 * Keeps the zone id, the minute offset and the manual-correction time in epoch milliseconds as
 * keyed entries of a Settings store. An unset or unparsable zone reads back as Europe/Moscow. An
 * unset number reads back as zero.
 */
package ru.cynelin.start.services.time;

import java.time.ZoneId;

import ru.cynelin.start.services.settings.Settings;

public class TimeSettings {
    private static final ZoneId DEFAULT_TIME_ZONE = ZoneId.of("Europe/Moscow");

    private static final String TIME_DIFFERENCE = "timeDifference";
    private static final String LAST_MANUAL_TIME_CORRECTION = "lastManualTimeCorrection";
    private static final String TIME_ZONE = "timeZone";

    private final Settings settings;

    public TimeSettings(Settings settings) {
        this.settings = settings;
    }

    public void setTimeZone(final ZoneId timeZone) {
        settings.set(TIME_ZONE, timeZone.getId());
    }

    public ZoneId getTimeZone() {
        String value = settings.getString(TIME_ZONE);
        if (value != null) {
            try {
                return ZoneId.of(value);
            } catch (Exception e) {
                // invalid stored value: fall back to the default time zone
            }
        }
        return DEFAULT_TIME_ZONE;
    }

    public long getTimeDifference() {
        // The offset is written as a long but read back through getInt, with 0 as the default.
        return settings.getInt(TIME_DIFFERENCE, 0);
    }

    public void setTimeDifference(final long timeDifference) {
        settings.set(TIME_DIFFERENCE, timeDifference);
    }

    public void setLastManualTimeCorrection(long lastManualTimeCorrection) {
        settings.set(LAST_MANUAL_TIME_CORRECTION, lastManualTimeCorrection);
    }

    public long getLastManualTimeCorrection() {
        return settings.getLong(LAST_MANUAL_TIME_CORRECTION, 0L);
    }
}
