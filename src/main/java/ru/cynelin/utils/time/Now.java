/*
 * Reads the current time as each java.time type, and as a java.util.Date, from the clock that
 * ClockProvider.get() returns at each call. Every reading, the Date included, comes from that one
 * clock.
 */
package ru.cynelin.utils.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Current time by the clock of {@link ClockProvider}.
 */
public class Now {

	public static LocalDateTime localDateTime() {
		return LocalDateTime.now(ClockProvider.get());
	}

	public static LocalDate localDate() {
		return LocalDate.now(ClockProvider.get());
	}

	public static LocalTime localTime() {
		return LocalTime.now(ClockProvider.get());
	}

	public static ZonedDateTime zonedDateTime() {
		return ZonedDateTime.now(ClockProvider.get());
	}

	public static Instant instant() {
		return ClockProvider.get().instant();
	}

	public static Date date() {
		// Goes through instant(), so the Date comes from the same clock.
		return Date.from(instant());
	}
}
