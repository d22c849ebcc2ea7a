/*
 * Fits TimeSettings onto CashSettings by overriding each of the six accessors so that it delegates
 * to CashSettings.
 */
package ru.cynelin.start.services.time;

import java.time.ZoneId;

import ru.vallera.pos.settings.CashSettings;

public class TimeSettingsOld extends TimeSettings {
    private final CashSettings settings;

    public TimeSettingsOld(CashSettings settings) {
        // The parent gets a null Settings. This works only because every parent method that uses
        // it is overridden below.
        super(null);
        this.settings = settings;
    }

    public void setTimeZone(final ZoneId timeZone) {
        settings.setTimeZone(timeZone);
    }

    public ZoneId getTimeZone() {
        return settings.getTimeZone();
    }

    public long getTimeDifference() {
        return settings.getTimeDifference();
    }

    public void setTimeDifference(final long timeDifference) {
        settings.setTimeDifference(timeDifference);
    }

    public void setLastManualTimeCorrection(long lastManualTimeCorrection) {
        settings.setLastManualTimeCorrection(lastManualTimeCorrection);
    }

    public long getLastManualTimeCorrection() {
        return settings.getLastManualTimeCorrection();
    }
}
