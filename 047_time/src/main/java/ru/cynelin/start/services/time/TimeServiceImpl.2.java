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

    /**
     * A manual correction stays valid this long unless NTP has synced recently.
     */
    private static final Duration MAX_TIME_CORRECTION = Duration.ofMinutes(15);

    /**
     * Количество минут, в течении которых информация о последней синхронизации считается актуальной
     */
    private static final int MAX_TIME_SINCE_LAST_TIME_SYNC_IN_MINUTES = 10;

    private final TimeSettings timeSettings;
    private final NativeTimeHelper nativeTimeHelper;

    public TimeServiceImpl(CommandLine commandLine) {
        // MICRO_WIN gets the Windows helper, and other non-Windows machines outside develop mode
        // get the Nix one. Everything else gets the empty helper, which makes this service report
        // no manual configuration.
        this(new TimeSettingsOld(SettingsManager.getSettings(CashSettings.class)),
                DeviceInfo.is(VikiDevice.MICRO_WIN) ?
                        new WindowsTimeHelperImpl(commandLine) :
                        !SystemUtils.IS_OS_WINDOWS && !DebugUtils.isDevelopMode() ?
                                new NixNativeTimeHelper(commandLine) : new NativeTimeHelper() {
                        });
    }

    TimeServiceImpl(TimeSettings timeSettings, NativeTimeHelper nativeTimeHelper) {
        this.timeSettings = timeSettings;
        this.nativeTimeHelper = nativeTimeHelper;
    }

    /**
     * Синхронизация времени по NTP,
     * применение сохранённой корректировки времени,
     * смена часового пояса в системе
     */
    @Override
    public void updateDateSettings() {
        // Without manual configuration, neither the pending correction nor the stored time zone is
        // applied.
        if (!nativeTimeHelper.isManualConfigurable()) {
            return;
        }

        // The sync runs first so isNTPSyncEnabled reads the log it produces.
        forceTimeSync();

        long timeDifference = timeSettings.getTimeDifference();
        if (timeDifference != 0) {
            boolean ntpSyncEnabled = isNTPSyncEnabled();
            log.info("Time correction is {} and ntpSyncEnabled={}", timeDifference, ntpSyncEnabled);

            // After a fresh NTP sync the pending correction is discarded, not applied.
            if (!ntpSyncEnabled) {
                LocalDateTime nowInUtc = Now.zonedDateTime().withZoneSameInstant(ZoneId.of("UTC")).toLocalDateTime();
                // The difference is in minutes. For example, 12:00 UTC plus 90 gives 13:30 UTC.
                LocalDateTime newDate = nowInUtc.plusMinutes(timeDifference);
                log.info("Current time {} will be changed to {}", nowInUtc, newDate);
                nativeTimeHelper.setSystemDateTime(newDate);
            }

            // The difference is cleared in both branches, so it is applied at most once.
            timeSettings.setTimeDifference(0);
        }

        ZoneId timeZone = timeSettings.getTimeZone();
        nativeTimeHelper.setTimeZone(timeZone);
        ClockProvider.setTimeZoneAndReset(timeZone);
    }

    /**
     * Позволяет установить системные дату и время без информации о timezone.
     *
     * @param dateTime - новая дата и время для установки в системе
     */
    @Override
    public void setSystemDateTime(LocalDateTime dateTime) {
        nativeTimeHelper.setSystemDateTime(dateTime);
    }

    @Override
    public boolean forceTimeSync() {
        return nativeTimeHelper.forceTimeSync(10000);
    }

    @Override
    public boolean isNTPSyncEnabled() {
        ZonedDateTime lastSyncedTime = nativeTimeHelper.getLastSyncedTime();
        // A sync counts as fresh for 10 minutes. A null time, meaning no log or an unparsable
        // entry, counts as not synced.
        return lastSyncedTime != null && lastSyncedTime.plusMinutes(MAX_TIME_SINCE_LAST_TIME_SYNC_IN_MINUTES)
                .isAfter(Now.zonedDateTime());
    }

    @Override
    public ZoneId getNextTimeZone() {
        return timeSettings.getTimeZone();
    }

    @Override
    public LocalDateTime getNextDateTime() {
        long timeDifference = timeSettings.getTimeDifference();
        if (timeDifference != 0) {
            ZonedDateTime nowInUtc = Now.zonedDateTime().withZoneSameInstant(ZoneId.of("UTC"));
            ZonedDateTime newDate = nowInUtc.plusMinutes(timeDifference).withZoneSameInstant(getNextTimeZone());
            return newDate.toLocalDateTime().truncatedTo(ChronoUnit.MINUTES);
        }
        return Now.zonedDateTime().withZoneSameInstant(getNextTimeZone()).toLocalDateTime()
                .truncatedTo(ChronoUnit.MINUTES);
    }

    @Override
    public void setTimeZone(ZoneId timeZone) {
        log.info("next TZ {}", timeZone);
        log.info("next datetime {}", getNextDateTime());
        timeSettings.setTimeZone(timeZone);
        // A zone change counts as a manual correction, so isNeedSetTime stops asking.
        setLastManualTimeCorrection();
    }

    @Override
    public void setDate(LocalDate date) {
        setDateTime(getNextDateTime().with(date));
    }

    @Override
    public void setTime(LocalTime time) {
        setDateTime(getNextDateTime().with(time));
    }

    @Override
    public void setDateTime(LocalDateTime dateTime) {
        ZoneId nextTimeZone = getNextTimeZone();
        ZonedDateTime currentInUTC = Now.zonedDateTime().withZoneSameInstant(ZoneId.of("UTC"))
                .truncatedTo(ChronoUnit.MINUTES);
        // Both ends are truncated to minutes. For example, 10:00:45 UTC now and 10:05 requested
        // give 5. The new value replaces any earlier difference because it is measured from the
        // real clock.
        ZonedDateTime newInUTC = dateTime.atZone(nextTimeZone).withZoneSameInstant(ZoneId.of("UTC"))
                .truncatedTo(ChronoUnit.MINUTES);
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
        if (!nativeTimeHelper.isManualConfigurable()) {
            return false;
        }

        // The time counts as changed when a correction is pending or the stored zone differs from
        // the JVM default.
        return timeSettings.getTimeDifference() != 0 || !timeSettings.getTimeZone().equals(ZoneId.systemDefault());
    }

    @Override
    public boolean isNeedSetTime() {
        if (!nativeTimeHelper.isManualConfigurable()) {
            // Without manual configuration the user is always asked to set the time.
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

        // A correction older than 15 minutes expires only while no fresh NTP sync exists.
        if (!isNTPSyncEnabled() && lastManualSyncTime.plus(MAX_TIME_CORRECTION).isBefore(now)) {
            log.warn("Time correction time ({})  earlier {} minutes - need set time", lastManualSyncTime,
                    MAX_TIME_CORRECTION.toMinutes());
            return false;
        }

        return true;
    }

    private LocalDateTime getLastManualSyncTime() {
        // A stored 0 means no correction was ever made.
        if (getLastManualTimeCorrection() != 0) {
            return DateConverters.toLocalDateTime(getLastManualTimeCorrection());
        }
        return null;
    }
}
