/*
 * Checks Amount2Words.format on integer sums whose last two digits are kopecks: roubles are
 * spelled in words and kopecks stay as digits. The unit words come from the resource bundle, so
 * the test does not spell them out.
 */
package ru.vallera.pos.fiscalprinter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The sum in words on printed documents: feminine thousands, the teens and the unit forms.
 */
class Amount2WordsTest {

	private final Amount2Words words = new Amount2Words();

	@Test
	void spellsRoublesAndKeepsKopecksAsDigits() {
		String unitFive = ResBundleFiscalPrinter.getString("MONEY_MAIN_FIVE_UNIT");
		String unitOne = ResBundleFiscalPrinter.getString("MONEY_MAIN_ONE_UNIT");
		String childFive = ResBundleFiscalPrinter.getString("MONEY_CHILD_FIVE_UNIT");
		// 2_111_205 is 21 112 roubles and 05 kopecks, which tests the feminine "одна тысяча", the
		// teen "двенадцать" and the five-form unit.
		String sum = words.format(2_111_205);
		assertTrue(sum.startsWith("двадцать одна тысяча сто двенадцать " + unitFive), sum);
		assertTrue(sum.endsWith("5 " + childFive), sum);
		// 200_002_100 is 2 000 021 roubles and 00 kopecks: the thousands group is empty and is
		// skipped, and 21 takes the one-form unit.
		sum = words.format(200_002_100);
		assertTrue(sum.startsWith("два миллиона двадцать один " + unitOne), sum);
		assertTrue(sum.endsWith("0 " + childFive), sum);
		assertTrue(words.format(0).startsWith("ноль "));
	}
}
