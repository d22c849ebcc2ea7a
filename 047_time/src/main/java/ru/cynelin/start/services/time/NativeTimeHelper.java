/*
 * Declares the platform time operations as default methods that do nothing: sync reports success,
 * manual configuration reports false and no last sync time is known.
 */
package ru.cynelin.start.services.time;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public interface NativeTimeHelper {

    default boolean forceTimeSync(final long timeout) {
        return true;
    }

    default void setTimeZone(final ZoneId timeZone) {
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
