package ru.vallera.pos.catalog;

import java.time.format.TextStyle;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import ru.cynelin.utils.time.Now;

/**
 * Days of the week of a sale limit, packed into a Short: one bit per day (SU = 1, MO = 2, ... SA = 64).
 */
public enum DayOfWeek {
	SU, MO, TU, WE, TH, FR, SA;

	public short getAsShort() {
		return (short) (1 << ordinal());
	}

	/**
	 * Full Russian name, e.g. "понедельник".
	 */
	public String getDayName() {
		return java.time.DayOfWeek.of(this == SU ? 7 : ordinal()).getDisplayName(TextStyle.FULL, new Locale("ru"));
	}

	public static short allDays() {
		return encode(EnumSet.allOf(DayOfWeek.class));
	}

	public static short encode(Set<DayOfWeek> days) {
		short result = 0;
		for (DayOfWeek day : days) {
			result |= day.getAsShort();
		}
		return result;
	}

	/**
	 * Null is every day.
	 */
	public static EnumSet<DayOfWeek> decode(Short mask) {
		EnumSet<DayOfWeek> result = EnumSet.noneOf(DayOfWeek.class);
		short m = mask == null ? allDays() : mask;
		for (DayOfWeek day : values()) {
			if ((m & day.getAsShort()) != 0) {
				result.add(day);
			}
		}
		return result;
	}

	public static Short addTo(Short mask, short days) {
		return (short) ((mask == null ? 0 : mask) | days);
	}

	public static Short removeFrom(Short mask, short days) {
		return (short) ((mask == null ? allDays() : mask) & ~days);
	}

	public static boolean isToday(Short mask) {
		return decode(mask).contains(values()[Now.localDate().getDayOfWeek().getValue() % 7]);
	}

	/**
	 * Monday first, Sunday last.
	 */
	public static Comparator<DayOfWeek> sundayIsLast() {
		return Comparator.comparingInt(d -> d == SU ? 7 : d.ordinal());
	}
}
