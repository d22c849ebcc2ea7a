package ru.vallera.utils;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

/**
 * Dates of EGAIS rests act positions as the date keyboard types them: dd.MM.yyyy.
 */
public class EgaisDateConverter {

	public static String toString(LocalDate date) {
		return date == null ? null : date.format(Pattern.DDMMYYYY_dots.formatter());
	}

	/** Null for an empty text. */
	public static LocalDate fromString(String text) {
		return StringUtils.isBlank(text) ? null : LocalDate.parse(text.trim(), Pattern.DDMMYYYY_dots.formatter());
	}

	/** A real date, not later than today (EGAIS takes no future bottling, waybill or fixation dates). */
	public static boolean isEgaisDate(String text) {
		try {
			LocalDate date = fromString(text);
			return date != null && !date.isAfter(Now.localDate());
		} catch (Exception e) {
			return false;
		}
	}
}
