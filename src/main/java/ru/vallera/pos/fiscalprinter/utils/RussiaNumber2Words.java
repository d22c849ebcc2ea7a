/*
 * Splits the number into four three-digit groups (billions, millions, thousands, units) and spells
 * each nonzero group with triad. After each group except the units it adds the group word, in the
 * form that form picks from the group's value. Only the thousands group uses the feminine units,
 * so 2000 gives "две тысячи " and 2_000_000 gives "два миллиона ".
 */
package ru.vallera.pos.fiscalprinter.utils;

/**
 * Spells a whole number in Russian words (masculine, as for roubles), each word followed by a space:
 * 123 gives "сто двадцать три ".
 */
public class RussiaNumber2Words {

	private static final String[] UNITS = {"", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
	private static final String[] UNITS_FEMININE = {"", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
	private static final String[] TEENS = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать",
		"шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
	private static final String[] TENS = {"", "", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят",
		"восемьдесят", "девяносто"};
	private static final String[] HUNDREDS = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот",
		"восемьсот", "девятьсот"};
	/**
	 * Forms for 1, 2-4 and 5+ of thousands, millions, billions.
	 */
	private static final String[][] GROUPS = {
		{"тысяча", "тысячи", "тысяч"},
		{"миллион", "миллиона", "миллионов"},
		{"миллиард", "миллиарда", "миллиардов"}
	};

	public String convert(long number) {
		if (number == 0) {
			return "ноль ";
		}
		StringBuilder sb = new StringBuilder();
		if (number < 0) {
			sb.append("минус ");
			number = -number;
		}
		// Each slot holds one three-digit group, highest first: 1_234_567 gives {0, 1, 234, 567}.
		long[] parts = {number / 1_000_000_000L % 1000, number / 1_000_000 % 1000, number / 1000 % 1000, number % 1000};
		for (int i = 0; i < parts.length; i++) {
			int part = (int) parts[i];
			// A zero group adds neither words nor a group word, so 1_000_005 gives "один миллион
			// пять ".
			if (part == 0) {
				continue;
			}
			// Slots 0, 1 and 2 map to GROUPS rows 2, 1 and 0 (billions, millions, thousands); slot
			// 3 gets -1, the units, which have no group word.
			int group = parts.length - 2 - i;
			sb.append(triad(part, group == 0));
			if (group >= 0) {
				sb.append(GROUPS[group][form(part)]).append(' ');
			}
		}
		return sb.toString();
	}

	private static String triad(int n, boolean feminine) {
		StringBuilder sb = new StringBuilder();
		if (n / 100 > 0) {
			sb.append(HUNDREDS[n / 100]).append(' ');
		}
		int rest = n % 100;
		// Values from 10 to 19 are a single TEENS word, so 13 gives "тринадцать". This is also why
		// the first two TENS entries are never read: a tens digit of 1 always lands here, and a
		// tens digit of 0 is skipped.
		if (rest >= 10 && rest < 20) {
			sb.append(TEENS[rest - 10]).append(' ');
		} else {
			if (rest / 10 > 0) {
				sb.append(TENS[rest / 10]).append(' ');
			}
			if (rest % 10 > 0) {
				sb.append((feminine ? UNITS_FEMININE : UNITS)[rest % 10]).append(' ');
			}
		}
		return sb.toString();
	}

	private static int form(int n) {
		int rest = n % 100;
		// 11 to 19 always take the "many" form (11 gives "тысяч"). Otherwise the last digit
		// decides: 21 gives "тысяча", 22 gives "тысячи", 25 gives "тысяч".
		if (rest >= 11 && rest <= 19) {
			return 2;
		}
		switch (rest % 10) {
			case 1:
				return 0;
			case 2:
			case 3:
			case 4:
				return 1;
			default:
				return 2;
		}
	}
}
