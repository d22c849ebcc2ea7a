package ru.vallera.viki.touch.scenarios.utils;

import ru.vallera.viki.gwt.core.client.dto.TableFieldMarked;
import ru.vallera.viki.gwt.core.client.dto.TableFieldMarkedPrice;
import ru.vallera.viki.gwt.core.client.dto.TableFieldString;

/**
 * Search result cells: the text with every occurrence of the searched text (any case) in bold.
 */
public class MarkedFieldsMapper {

	/**
	 * The first letter of the name, shown as the item's icon.
	 */
	public static TableFieldString createFieldIcon(String name) {
		return new TableFieldString(name == null || name.isEmpty() ? "" : name.substring(0, 1).toUpperCase());
	}

	public static TableFieldMarked createFieldMarked(String value, String search) {
		return new TableFieldMarked(mark(value, search, 0, value == null ? 0 : value.length()));
	}

	/**
	 * A price in kopecks as rubles and kopecks; the search is matched against "rubles.kopecks".
	 */
	public static TableFieldMarkedPrice createFieldMarkedPrice(long price, String search) {
		String whole = String.valueOf(price / 100);
		String fraction = String.format("%02d", Math.abs(price % 100));
		String text = whole + "." + fraction;
		return new TableFieldMarkedPrice(mark(text, search, 0, whole.length()),
				mark(text, search, whole.length() + 1, text.length()));
	}

	/**
	 * The part [from, to) of text, HTML-escaped, with the matches of search in it in bold.
	 */
	private static String mark(String text, String search, int from, int to) {
		if (text == null) {
			return null;
		}
		boolean[] marked = new boolean[text.length()];
		if (search != null && !search.isEmpty()) {
			String lower = text.toLowerCase();
			String needle = search.toLowerCase();
			for (int i = lower.indexOf(needle); i >= 0; i = lower.indexOf(needle, i + 1)) {
				for (int j = i; j < i + needle.length() && j < marked.length; j++) {
					marked[j] = true;
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++) {
			if (marked[i] && (i == from || !marked[i - 1])) {
				sb.append("<b>");
			}
			char c = text.charAt(i);
			sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
			if (marked[i] && (i == to - 1 || !marked[i + 1])) {
				sb.append("</b>");
			}
		}
		return sb.toString();
	}
}
