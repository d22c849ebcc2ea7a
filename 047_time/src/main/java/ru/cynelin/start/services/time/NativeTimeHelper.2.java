package ru.cynelin.start.services.time;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Each default does nothing and reports success, with no manual configuration and no known sync
 * time.
 */
public interface NativeTimeHelper {

    default boolean forceTimeSync(long timeout) {
        return true;
    }

    default void setTimeZone(ZoneId timeZone) {
    }

    default void setSystemDateTime(LocalDateTime dateTimeInUTC) {
    }

    default boolean isManualConfigurable() {
        return false;
    }

    default ZonedDateTime getLastSyncedTime() {
        return null;
    }
}
