package ru.cynelin.utils;

/**
 * Date ranges.
 */
public class DateUtils {

	/** begin &lt;= value &lt;= end. */
	public static <T extends Comparable<? super T>> boolean isBetweenInclusive(T begin, T end, T value) {
		return begin.compareTo(value) <= 0 && value.compareTo(end) <= 0;
	}
}
