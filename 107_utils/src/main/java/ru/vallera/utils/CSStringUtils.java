/*
 * Static text helpers: padding and centering, date and time text, choosing a noun form by a
 * number, replacing control characters in names, word wrapping by pixel width or by character
 * count, and small collection checks. The three public character cleaners share one private loop
 * and differ only in what they put in place of codes below 32. Both wrappers split paragraphs
 * first and fill lines greedily.
 */
package ru.vallera.utils;

import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class CSStringUtils {
	public static final String[] SUBLIST_PREFIX = {"·", "•", "◾", "‣", "⁃", "∙", "◦"};

	/**
	 * A negative count makes the array allocation throw, which is why fill clamps its count to at
	 * least 1.
	 */
	static String repeatChar(char c, int repeats) {
		char[] chars = new char[repeats];
		Arrays.fill(chars, c);
		return String.valueOf(chars);
	}

	public static String alignStringCenter(String s, int maxStringLength) {
		if (s.length() >= maxStringLength) {
			return s;
		}
		// Pads only on the left, with half the free space rounded down: "ab" at length 7 gets
		// (7-2)/2 = 2 spaces and becomes "  ab". Strings already at or over the length come back
		// unchanged.
		int repeats = (maxStringLength - s.length()) / 2;
		return repeatChar(' ', repeats).concat(s);
	}

	public static String getHourForLimit(Date date) {
		return String.format("%tR", date);
	}

	public static String getFormattedDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// Day and the Calendar MONTH field are each zero-padded to two digits, and the literal's
		// escaped backslashes put two backslash characters between them.
		return String.format("%02d\\\\%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH));
	}

	public static <T, R> R defaultIf(T object, Predicate<T> condition, Function<T, R> value, R defaultValue) {
		return condition.test(object) ? value.apply(object) : defaultValue;
	}

	public static <T> T nullIf(T object, Predicate<T> condition) {
		return condition.test(object) ? null : object;
	}

	public static String declension(String formatString, long number, String variant1, String variants2_4, String variants5_20) {
		return String.format(formatString, number + "\u00A0" + declension(number, variant1, variants2_4, variants5_20));
	}

	public static String declension(long number, String variant1, String variants2_4, String variants5_20) {
		// Numbers 5 to 20 take the third form at once, which covers 11 to 14 before the last-digit
		// rule could pick the first or second form. Otherwise the last digit decides: 21 gives
		// variant1, 23 gives variants2_4, and 25 or 30 gives variants5_20.
		if (number >= 5L && number <= 20L) {
			return variants5_20;
		}
		long reminder = Math.abs(number % 10);
		if (reminder == 1) {
			return variant1;
		} else {
			return reminder >= 2 && reminder <= 4 ? variants2_4 : variants5_20;
		}
	}

	public static String formatFrontolLine(String name) {
		String formatted = StringUtils.replaceChars(name, ';', '¤');
		formatted = StringUtils.replace(formatted, "\r\n", "|");
		formatted = StringUtils.replace(formatted, "\n\r", "|");
		formatted = StringUtils.replaceChars(formatted, '\r', '|');
		formatted = StringUtils.replaceChars(formatted, '\n', '|');

		// String::valueOf keeps each character as it is, so this call only turns a blank result
		// into null.
		return maskNonPrintableChars(formatted, String::valueOf);
	}

	public static String removeNonPrintableChars(String name) {
		return maskNonPrintableChars(name, c -> " ");
	}

	/**
	 * Each control character becomes $ followed by its code in two hex digits, so a tab gives $09.
	 */
	public static String maskNonPrintableChars(String name) {
		return maskNonPrintableChars(name, c -> "$" + String.format("%02X", (int) c));
	}

	private static String maskNonPrintableChars(String name, Function<Character, String> mask) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			sb.append(c >= 32 ? c : mask.apply(c));
		}
		String result = sb.toString();
		// Null input, empty input and a result of only whitespace all give null; otherwise the
		// untrimmed text is returned.
		return StringUtils.trimToNull(result) == null ? null : result;
	}

	public static String stripLeadZero(String name) {
		if (StringUtils.startsWith(name, "00")) {
			return StringUtils.substring(name, 2);
		}
		return name;
	}

	public static String replaceEachToEmpty(String value, String[] sublistPrefixes) {
		if (sublistPrefixes == null || sublistPrefixes.length == 0) {
			return value;
		}

		String[] toReplace = new String[sublistPrefixes.length];
		Arrays.fill(toReplace, "");

		return StringUtils.replaceEach(value, sublistPrefixes, toReplace);
	}

	public static <T> boolean containsAny(Collection<T> collection, Collection<T> values) {
		for (T object : values) {
			if (collection.contains(object)) {
				return true;
			}
		}
		return false;
	}

	@SafeVarargs
	public static <T> boolean containsAny(Collection<T> collection, T... values) {
		return containsAny(collection, Arrays.asList(values));
	}

	/**
	 * Разбивает входную строку wrapMe на строки шириной не более wrapInPixels
	 *
	 * @param wrapMe       - строка, которую надо разбить
	 * @param fm           - Параметры используемого фонта. Надо для рассчета ширины
	 * @param wrapInPixels - желаемая ширина. Текст. который будет шире этого параметра уйдет в новую строку.
	 * @param linesCount   - количество строк на выходе.
	 * @return - список строк с текстом
	 */
	public static List<String> wordWrap(String wrapMe, FontMetrics fm, int wrapInPixels, int linesCount) {
		// StringUtils.split drops empty pieces, so blank lines between paragraphs produce no
		// output lines.
		List<String> lines = Stream.of(StringUtils.split(wrapMe, "\n")).flatMap((s) -> internalWordWrap(s, fm, wrapInPixels).stream()).collect(Collectors.toList());
		// Short results are padded with empty strings and long ones are cut, so a non-negative
		// linesCount yields exactly that many entries; the sublist is a view over the built list.
		while (lines.size() < linesCount) {
			lines.add("");
		}
		return lines.subList(0, linesCount);
	}

	private static List<String> internalWordWrap(String wrapMe, FontMetrics fm, int wrapInPixels) {
		String[] split = wrapMe.split(" ");

		ArrayList<String> lines = new ArrayList<>();
		String currentLine = "";

		for (String s : split) {
			// Greedy fill: a word starts a new line when the current line, a space and the word
			// would reach or pass the width. A blank current line never breaks, so a word wider
			// than the limit stays whole on its own line.
			if (fm.stringWidth(currentLine + " " + s) >= wrapInPixels && StringUtils.isNotBlank(currentLine)) {
				lines.add(currentLine);
				currentLine = s;
				continue;
			}

			if (StringUtils.isNotBlank(currentLine)) {
				currentLine += " ";
			}

			currentLine += s;
		}

		if (StringUtils.isNotBlank(currentLine)) {
			lines.add(currentLine);
		}

		return lines;
	}

	public enum TextAlign {
		LEFT, CENTER
	}

	/**
	 * Splits the text into lines of at most width characters, breaking at spaces and cutting longer words; "\n"
	 * starts a new line. CENTER pads each line on the left as {@link #alignStringCenter} does.
	 */
	public static List<String> wordWrap(String text, int width, TextAlign align) {
		List<String> lines = new ArrayList<>();
		// String.split keeps empty paragraphs in the middle, so "a\n\nb" yields an empty line
		// between a and b. Null text counts as empty and yields one empty line.
		for (String paragraph : StringUtils.defaultString(text).split("\n")) {
			StringBuilder line = new StringBuilder();
			for (String word : StringUtils.split(paragraph, ' ')) {
				if (line.length() > 0 && line.length() + 1 + word.length() > width) {
					lines.add(line.toString());
					line.setLength(0);
				}
				// A word longer than width is cut into lines of width characters, and the rest
				// continues the current line: with width 5, "ab cdefghijk" gives "ab", "cdefg",
				// "hijk". A width of at least 1 is needed for this loop to shorten the word.
				for (; word.length() > width; word = word.substring(width)) {
					lines.add(word.substring(0, width));
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			lines.add(line.toString());
		}
		return align == TextAlign.CENTER ? lines.stream().map(l -> alignStringCenter(l, width)).collect(Collectors.toList()) : lines;
	}

	/** left and right at the two ends of a line of width characters (at least one space between). */
	public static String fill(String left, String right, int width) {
		// fill("Total", "12", 10) puts 3 spaces between the parts. When the two parts reach or
		// pass width, one space is still kept, so the result is longer than width.
		return left + repeatChar(' ', Math.max(1, width - left.length() - right.length())) + right;
	}

	/** No control characters other than tab, CR and LF, and no undecodable bytes. */
	public static boolean isPrintable(String text) {
		// && binds tighter than ||, so a character passes when its code is at least 32 and not
		// U+FFFD, or when it is a tab, CR or LF. Null gives false and an empty string gives true.
		return text != null && text.chars().allMatch(c -> c >= 32 && c != 0xFFFD || c == '\t' || c == '\r' || c == '\n');
	}

	public static <T> String join(Collection<T> items, Function<T, String> toString, String delimiter) {
		return items.stream().map(toString).collect(Collectors.joining(delimiter));
	}

	/** Replaces in place the items the condition accepts; tells whether any was replaced. */
	public static <T> boolean replaceIf(List<T> items, Predicate<T> condition, UnaryOperator<T> replacement) {
		boolean replaced = false;
		// Every item is tested, not only the first match, and replacement uses set by index, so
		// the list must support set.
		for (int i = 0; i < items.size(); i++) {
			if (condition.test(items.get(i))) {
				items.set(i, replacement.apply(items.get(i)));
				replaced = true;
			}
		}
		return replaced;
	}
}
