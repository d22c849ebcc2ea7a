/*
 * Turns an amount in minor units into text: the whole part goes through RussiaNumber2Words.convert
 * and is followed by the main currency name, then the fractional digits and the child currency
 * name. getCurrency picks one of three bundle forms for each part.
 */
package ru.vallera.pos.fiscalprinter;

import ru.vallera.pos.fiscalprinter.utils.RussiaNumber2Words;

public class Amount2Words {
	/**
	 * Row 0 holds the main-unit forms and row 1 the child-unit forms; the columns are the forms
	 * chosen for one, for two to four, and for five.
	 */
	private final String[][] currency = {
			{ResBundleFiscalPrinter.getString("MONEY_MAIN_ONE_UNIT"), ResBundleFiscalPrinter.getString("MONEY_MAIN_TWO_UNIT"), ResBundleFiscalPrinter.getString("MONEY_MAIN_FIVE_UNIT")},
			{ResBundleFiscalPrinter.getString("MONEY_CHILD_ONE_UNIT"), ResBundleFiscalPrinter.getString("MONEY_CHILD_TWO_UNIT"), ResBundleFiscalPrinter.getString("MONEY_CHILD_FIVE_UNIT")}
	};

	private String getCurrency(int moneyPart, Long money) {
		String result;
		char[] charArray = money.toString().toCharArray();

		// Values 11–19 take the third form whatever their last digit; e.g. 112 % 100 = 12 gives
		// the "five" form.
		if (10 < (money % 100) && (money % 100) < 20) {
			result = currency[moneyPart][2];
		} else {
			switch (charArray[charArray.length - 1]) {
			case '1':
				result = currency[moneyPart][0];
				break;

			case '2':
			case '3':
			case '4':
				result = currency[moneyPart][1];
				break;

			default:
				result = currency[moneyPart][2];
			}
		}

		return result;
	}

	public String format(long amount) {
		// e.g. 12345 gives longPart 123 and fractPart 45.
		long longPart = amount / 100;
		long fractPart = amount % 100;

		RussiaNumber2Words tools = new RussiaNumber2Words();
		// fractPart is appended as plain digits without zero padding, so 5 shows as "5".
		return (tools.convert(longPart) + getCurrency(0, longPart) + fractPart + ' ' + getCurrency(1, fractPart)).trim();
	}

}
