/*
 * Every conversion reads the zone from the current ClockProvider clock at call time, so a replaced
 * clock or time zone changes later results at once. Overloads chain down to the LocalDateTime and
 * ZonedDateTime forms.
 */
package ru.cynelin.utils.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversions between java.util.Date, XML dates and java.time in the zone of {@link ClockProvider}.
 * A null argument gives null.
 */
public class DateConverters {

	private static ZoneId zone() {
		return ClockProvider.get().getZone();
	}

	public static Date toDate(LocalDateTime dateTime) {
		// A local time in a daylight-saving gap moves forward by the gap length. For example,
		// 02:30 on a night when clocks jump from 02:00 to 03:00 becomes 03:30. In an overlap the
		// earlier offset is taken.
		return dateTime == null ? null : Date.from(dateTime.atZone(zone()).toInstant());
	}

	public static Date toDate(LocalDate date) {
		return date == null ? null : toDate(date.atStartOfDay());
	}

	/** A time of day as a Date on 1970-01-01. */
	public static Date toDate(LocalTime time) {
		return time == null ? null : toDate(time.atDate(LocalDate.EPOCH));
	}

	public static Date toDate(ZonedDateTime dateTime) {
		return dateTime == null ? null : Date.from(dateTime.toInstant());
	}

	public static ZonedDateTime toZonedDateTime(Date date) {
		return date == null ? null : date.toInstant().atZone(zone());
	}

	public static LocalDateTime toLocalDateTime(Date date) {
		return date == null ? null : toZonedDateTime(date).toLocalDateTime();
	}

	public static LocalDateTime toLocalDateTime(long epochMillis) {
		return Instant.ofEpochMilli(epochMillis).atZone(zone()).toLocalDateTime();
	}

	public static LocalDateTime toLocalDateTime(XMLGregorianCalendar calendar) {
		// The instant comes from the calendar's own offset and is then shown in the program zone,
		// so 12:00+03:00 with a UTC zone gives 09:00. A calendar without a timezone is read in the
		// JVM default zone.
		return calendar == null ? null : calendar.toGregorianCalendar().toZonedDateTime().withZoneSameInstant(zone()).toLocalDateTime();
	}

	public static LocalDate toLocalDate(Date date) {
		return date == null ? null : toLocalDateTime(date).toLocalDate();
	}

	public static LocalTime toLocalTime(Date date) {
		return date == null ? null : toLocalDateTime(date).toLocalTime();
	}

	public static XMLGregorianCalendar toXMLGregorianCalendar(LocalDateTime dateTime) {
		return dateTime == null ? null : toXMLGregorianCalendar(dateTime.atZone(zone()));
	}

	public static XMLGregorianCalendar toXMLGregorianCalendar(ZonedDateTime dateTime) {
		if (dateTime == null) {
			return null;
		}
		try {
			// The XML calendar keeps the offset of the given ZonedDateTime rather than the program
			// zone.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(GregorianCalendar.from(dateTime));
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}
