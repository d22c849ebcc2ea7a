/*
 * Coordinates clock and time-zone changes using a platform NativeTimeHelper and persisted
 * TimeSettings. The user's edits are not applied at once. They are stored as a pending minute
 * offset and zone, and getNextDateTime shows the time they would produce. updateDateSettings
 * applies them later: it forces a sync, shifts the system clock by the offset only when no recent
 * sync is found, clears the offset, and then sets the zone in the OS and in ClockProvider. Every
 * manual edit stamps a correction time. isNeedSetTime requires that stamp, and while NTP is not
 * recent the stamp must be under 15 minutes old.
 */
package ru.cynelin.start.services.time;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiDevice;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.utils.time.ClockProvider;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

public class TimeServiceImpl implements TimeService {
    private static final Logger log = LoggerFactory.getLogger(TimeServiceImpl.class);

    private static final Duration MAX_TIME_CORRECTION = Duration.ofMinutes(15);
    private static final int MAX_TIME_SINCE_LAST_TIME_SYNC_IN_MINUTES = 10;

    private final TimeSettings timeSettings;
    private final NativeTimeHelper nativeTimeHelper;

    /**
     * On a MICRO_WIN device the Windows helper is used. On other Windows hosts or in develop mode,
     * the no-op defaults are used, which are not manually configurable. Every other host gets the
     * Unix helper.
     */
    public TimeServiceImpl(CommandLine commandLine) {
        this(new TimeSettingsOld(SettingsManager.getSettings(CashSettings.class)),
                DeviceInfo.is(VikiDevice.MICRO_WIN) ? new WindowsTimeHelperImpl(commandLine) :
                        (SystemUtils.IS_OS_WINDOWS || DebugUtils.isDevelopMode()) ?
                            new NativeTimeHelper() {} :
                            new NixNativeTimeHelper(commandLine));
    }

    TimeServiceImpl(TimeSettings timeSettings, NativeTimeHelper nativeTimeHelper) {
        this.timeSettings = timeSettings;
        this.nativeTimeHelper = nativeTimeHelper;
    }

    @Override
    public void updateDateSettings() {
        // When the helper is not manually configurable, nothing is applied and the pending offset
        // is kept.
        if (!nativeTimeHelper.isManualConfigurable())  {
            return;
        }
        // The sync runs first so that isNTPSyncEnabled below judges the fresh log.
        forceTimeSync();
        final long timeDifference = timeSettings.getTimeDifference();
        if (timeDifference != 0) {
            boolean ntpSyncEnabled = isNTPSyncEnabled();
            log.info("Time correction is {} and ntpSyncEnabled={}", timeDifference, ntpSyncEnabled);
            // A recent NTP sync takes priority, so the offset is dropped without being applied.
            // Otherwise, an offset of 30 at 10:00 UTC sets the clock to 10:30 UTC.
            if (!ntpSyncEnabled) {
                LocalDateTime nowInUtc = Now.zonedDateTime().withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime();
                LocalDateTime newDate = nowInUtc.plusMinutes(timeDifference);
                log.info("Current time {} will be changed to {}", nowInUtc, newDate);
                nativeTimeHelper.setSystemDateTime(newDate);
            }
            // The offset is cleared in both branches so it is never applied twice.
            timeSettings.setTimeDifference(0);
        }
        final ZoneId timeZone = timeSettings.getTimeZone();
        nativeTimeHelper.setTimeZone(timeZone);
        ClockProvider.setTimeZoneAndReset(timeZone);
    }

    @Override
    public void setSystemDateTime(final LocalDateTime dateTime) {
        nativeTimeHelper.setSystemDateTime(dateTime);
    }

    @Override
    public boolean forceTimeSync() {
        return nativeTimeHelper.forceTimeSync(10_000);
    }

    @Override
    public boolean isNTPSyncEnabled() {
        ZonedDateTime lastSyncedTime = nativeTimeHelper.getLastSyncedTime();
        // Example: a sync at 12:00 counts as enabled until 12:10. A null sync time counts as
        // disabled.
        return lastSyncedTime != null && lastSyncedTime.plusMinutes(MAX_TIME_SINCE_LAST_TIME_SYNC_IN_MINUTES)
                .isAfter(Now.zonedDateTime());
    }

    @Override
    public ZoneId getNextTimeZone() {
        return timeSettings.getTimeZone();
    }

    @Override
    public LocalDateTime getNextDateTime() {
        // Example: an offset of 90, the time now 09:15:42 UTC and a pending zone of Europe/Moscow
        // give 10:45:42 UTC, which is 13:45:42 in Moscow and is shown as 13:45.
        long timeDifference = timeSettings.getTimeDifference();
        if (timeDifference != 0) {
            ZonedDateTime nowInUtc = Now.zonedDateTime().withZoneSameInstant(ZoneId.of("UTC"));
            ZonedDateTime newDate = nowInUtc.plusMinutes(timeDifference).withZoneSameInstant(getNextTimeZone());
            return newDate.toLocalDateTime().truncatedTo(ChronoUnit.MINUTES);
        } else {
            return Now.zonedDateTime()
                    .withZoneSameInstant(getNextTimeZone())
                    .toLocalDateTime()
                    .truncatedTo(ChronoUnit.MINUTES);
        }
    }

    @Override
    public void setTimeZone(ZoneId timeZone) {
        log.info("next TZ {}", timeZone);
        // This is logged before the zone is stored, so it shows the time under the previous
        // pending zone.
        log.info("next datetime {}", getNextDateTime());
        timeSettings.setTimeZone(timeZone);
        setLastManualTimeCorrection();
    }

    @Override
    public void setDate(LocalDate date) {
        // The date is replaced and the time of day is taken from the pending view. setTime does
        // the reverse. Both feed into setDateTime.
        setDateTime(getNextDateTime().with(date));
    }

    @Override
    public void setTime(LocalTime time) {
        setDateTime(getNextDateTime().with(time));
    }

    @Override
    public void setDateTime(LocalDateTime dateTime) {
        // The entered time is read in the pending zone. Both instants are truncated to minutes,
        // and the difference replaces any earlier offset instead of adding to it. Example: now is
        // 10:00:40 UTC, treated as 10:00; an entry of 14:30 Moscow is 11:30 UTC, so the offset is
        // 90.
        ZoneId nextTimeZone = getNextTimeZone();
        ZonedDateTime currentInUTC =
                Now.zonedDateTime().withZoneSameInstant(ZoneId.of("UTC")).truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime newInUTC =
                dateTime.atZone(nextTimeZone).withZoneSameInstant(ZoneId.of("UTC")).truncatedTo(ChronoUnit.MINUTES);

        long totalTimeDifference = Duration.between(currentInUTC, newInUTC).toMinutes();
        timeSettings.setTimeDifference(totalTimeDifference);
        setLastManualTimeCorrection();
        log.info("New datetime {}", newInUTC);
        log.info("next datetime {}", currentInUTC);
        log.info("next TZ {}", nextTimeZone);
        log.info("time diff {}", totalTimeDifference);
    }

    private void setLastManualTimeCorrection() {
        timeSettings.setLastManualTimeCorrection(Now.instant().toEpochMilli());
    }

    @Override
    public boolean isTimeChanged() {
        // This is true when an offset is pending or when the stored zone differs from the JVM
        // default zone.
        if (!nativeTimeHelper.isManualConfigurable()) {
            return false;
        }
        return timeSettings.getTimeDifference() != 0 ||
                !timeSettings.getTimeZone().equals(ZoneId.systemDefault());
    }

    @Override
    public boolean isNeedSetTime() {
        // Hosts that are not manually configurable always ask for the time to be set.
        if (!nativeTimeHelper.isManualConfigurable()) {
            return true;
        }
        return !isLastManualTimeCorrectionValid(Now.localDateTime());
    }

    @Override
    public void markCurrentTimeAsCorrect() {
        setLastManualTimeCorrection();
    }

    @Override
    public long getLastManualTimeCorrection() {
        return timeSettings.getLastManualTimeCorrection();
    }

    @Override
    public boolean isLastManualTimeCorrectionValid(LocalDateTime now) {
        LocalDateTime lastManualSyncTime = getLastManualSyncTime();
        if (lastManualSyncTime == null) {
            log.warn("No initial time correction - need set time");
            return false;
        }
        // The 15-minute limit applies only while NTP is not recent.
        if (!isNTPSyncEnabled() && lastManualSyncTime.plus(MAX_TIME_CORRECTION).isBefore(now)) {
            log.warn("Time correction time ({})  earlier {} minutes - need set time",
                    lastManualSyncTime, MAX_TIME_CORRECTION.toMinutes());
            return false;
        }
        return true;
    }

    private LocalDateTime getLastManualSyncTime() {
        // A stored 0 means that no manual correction has been recorded.
        if (getLastManualTimeCorrection() != 0L) {
            return DateConverters.toLocalDateTime(getLastManualTimeCorrection());
        }
        return null;
    }

}
