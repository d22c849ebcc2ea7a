/*
 * Parses and formats the dd.MM.yyyy and HH:mm:ss strings of the exchange files with three shared
 * formatters, which are immutable and can be used from any thread.
 */
package ru.vallera.pos.start;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Dates and times as the ATOL exchange files write them: 31.12.2020, 23:59:59.
 */
public final class AtolFormatterUtils {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	private AtolFormatterUtils() {
	}

	/**
	 * Surrounding spaces are trimmed first, so " 05.01.2021 " parses, while 5.1.2021 throws
	 * DateTimeParseException because dd and MM need two digits.
	 */
	public static LocalDate parseDate(String value) {
		return LocalDate.parse(value.trim(), DATE);
	}

	public static LocalTime parseTime(String value) {
		return LocalTime.parse(value.trim(), TIME);
	}

	public static LocalDateTime parseDateTime(String value) {
		return LocalDateTime.parse(value.trim(), DATE_TIME);
	}

	public static String formatDate(LocalDateTime value) {
		return value.format(DATE);
	}

	public static String formatTime(LocalDateTime value) {
		return value.format(TIME);
	}
}
