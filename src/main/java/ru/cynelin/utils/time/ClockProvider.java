package ru.cynelin.utils.time;

import java.time.Clock;
import java.time.ZoneId;

/**
 * Holds the clock the whole program reads time from (see {@link Now}); a remote control may replace it.
 */
public class ClockProvider {

	private static volatile ZoneId zone = ZoneId.systemDefault();
	private static volatile Clock clock = Clock.system(zone);

	public static Clock get() {
		return clock;
	}

	public static void setClock(Clock clock) {
		ClockProvider.clock = clock;
	}

	/** Back to the system clock in the current time zone. */
	public static void reset() {
		clock = Clock.system(zone);
	}

	public static void setTimeZoneAndReset(ZoneId timeZone) {
		zone = timeZone;
		reset();
	}
}
