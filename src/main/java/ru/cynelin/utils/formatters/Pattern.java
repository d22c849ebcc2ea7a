/*
 * Each constant builds one immutable DateTimeFormatter from its pattern, shared by all callers.
 * toString formats a Date after turning it into local date-time in the program's clock zone.
 * parseByAll tries the constants in declaration order on text of unknown shape, so earlier
 * constants win when several fit.
 */
package ru.cynelin.utils.formatters;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

import ru.cynelin.utils.time.DateConverters;

/**
 * Date and time patterns of the program. The name spells the fields and the separators between them.
 */
public enum Pattern {
	DDMMYYYY_dots("dd.MM.yyyy"),
	DDMMYYYY_dash("dd-MM-yyyy"),
	DDMMYY_dots("dd.MM.yy"),
	/**
	 * This constant is listed before HHmmss, so parseByAll reads "010224" as 1 February 2024, not
	 * as 01:02:24.
	 */
	DDMMYY("ddMMyy"),
	DDMMYYHHmm("ddMMyyHHmm"),
	DDMMYYHHmmss("ddMMyyHHmmss"),
	DDMMYYYY_HHmm_dots_colon("dd.MM.yyyy HH:mm"),
	DDMMYYYY_HHmmss_dots_colon("dd.MM.yyyy HH:mm:ss"),
	DDMMYYYY_HHmm_dash_colon("dd-MM-yyyy HH:mm"),
	DDMMYYYY_HHmmss_dash_colon("dd-MM-yyyy HH:mm:ss"),
	YYYYMMDD("yyyyMMdd"),
	YYYYMMDD_dash("yyyy-MM-dd"),
	YYYYMMDDHHmmss("yyyyMMddHHmmss"),
	YYYYMMDDHHmm_T("yyyyMMdd'T'HHmm"),
	YYMMDDHHMM("yyMMddHHmm"),
	YYYYMMDD_HHmmss_dash_colon("yyyy-MM-dd HH:mm:ss"),
	YYYYMMDD_HHmmssSSS_dash_colon("yyyy-MM-dd HH:mm:ss.SSS"),
	YYYYMMDD_HHmmss_dash_colon_T("yyyy-MM-dd'T'HH:mm:ss"),
	YYYYMMDD_HHmmss_dash_colon_TMS("yyyy-MM-dd'T'HH:mm:ss.SSS"),
	YYYYMMDD_HHmmss_Z_dash_colon("yyyy-MM-dd HH:mm:ss Z"),
	YYYYMMDD_HHmmssSSS_Z_dash_colon("yyyy-MM-dd HH:mm:ss.SSS Z"),
	YYYYMMDD_HHmmss_dots_dash_colons("yyyy.MM.dd-HH:mm:ss"),
	HHmm_colon("HH:mm"),
	HHmmss_colon("HH:mm:ss"),
	HHmmss_dots("HH.mm.ss"),
	HHmmss("HHmmss"),
	D_MMMM("d MMMM"),
	D_MMMM_YYYY("d MMMM yyyy"),
	EEE_MMM_dd_HHmmss_zzz_yyyy("EEE MMM dd HH:mm:ss zzz yyyy");

	private final DateTimeFormatter formatter;

	Pattern(String pattern) {
		// The Russian locale makes MMMM and EEE read and write Russian month and day names.
		formatter = DateTimeFormatter.ofPattern(pattern, new Locale("ru"));
	}

	public DateTimeFormatter formatter() {
		return formatter;
	}

	public String toString(Date date) {
		return date == null ? null : formatter.format(DateConverters.toLocalDateTime(date));
	}

	/**
	 * Parses by the first pattern that reads the whole text; a date without time gives its start of day.
	 *
	 * @throws DateTimeParseException when no pattern fits
	 */
	public static LocalDateTime parseByAll(String text) {
		for (Pattern p : values()) {
			try {
				// The whole text must be consumed, so yyyy-MM-dd fails on "2024-02-01 10:00:00"
				// and the loop goes on to the pattern with a time.
				TemporalAccessor t = p.formatter.parse(text);
				// Patterns with a time give the date-time as written, with any offset or zone
				// dropped. Date-only patterns lack HOUR_OF_DAY, so "01.02.2024" becomes
				// 2024-02-01T00:00.
				return t.isSupported(java.time.temporal.ChronoField.HOUR_OF_DAY) ? LocalDateTime.from(t) : LocalDate.from(t).atStartOfDay();
			} catch (RuntimeException e) {
				// next pattern
			}
		}
		throw new DateTimeParseException("Unknown date format", text, 0);
	}
}
