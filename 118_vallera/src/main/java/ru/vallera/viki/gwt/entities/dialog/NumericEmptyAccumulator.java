/*
 * Numeric entry that keeps the integer part (decimal) and the fraction part (fraction) apart.
 * afterDelimiter tells which part the next digit goes to. Digits go to the integer part until a
 * delimiter arrives, then to the fraction while afterDelimiter is within fractionDigits. After
 * each change, notifyListener sends the text from calculateString together with getSum of that
 * same text.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.BigDecimalConverter;

public class NumericEmptyAccumulator extends BaseNumericAccumulator {

	private static final Logger log = LoggerFactory.getLogger(NumericEmptyAccumulator.class);

	public NumericEmptyAccumulator(int fractionDigits) {
		super(fractionDigits);
	}

	@Override
	public void applyDelimiter(String key) {
		// Only the first delimiter switches to fraction mode, and repeats are ignored. An empty
		// integer part becomes "0", so typing "," alone gives "0" before the fraction.
		if (afterDelimiter == 0) {
			afterDelimiter++;
			if (decimal.isEmpty()) {
				decimal = "0";
			}
			notifyListener();
		}
	}

	@Override
	public void applyString(String key) {
		String delimiter = getDelimiter();
		// Text that contains the delimiter replaces the whole sum. Other text is added to the
		// integer part. If getDelimiter returns null, the text is always treated as integer
		// digits.
		if (delimiter != null && key.contains(delimiter)) {
			changeSum(key);
		} else {
			addDecimal(key);
			notifyListener();
		}
	}

	@Override
	public void copy() {
		Transferable stringSelection = new StringSelection(calculateString());
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}

	@Override
	public void paste() {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				// Dots become commas before parsing, so "1.5" and "1,5" are read alike.
				String str = StringUtils.replace((String) clipboard.getData(DataFlavor.stringFlavor), ".", ",");

				Long value = getSum(str);
				// getSum gives a long that is divided by 10 to the power of fractionDigits. The
				// result is set to fractionDigits scale and formatted before changeSum applies it.
				str = BigDecimalConverter.toString(BigDecimal.valueOf(value).divide((BigDecimal.valueOf(Math.pow(10, fractionDigits))), RoundingMode.HALF_UP).setScale(fractionDigits, RoundingMode.HALF_UP));
				changeSum(str);
			} else {
				log.warn("Can't paste non string data {}", Arrays.toString(clipboard.getAvailableDataFlavors()));
			}
		} catch (Exception e) {
			// Errors are logged. changeSum is not reached, so the sum stays as it was.
			log.warn("Can't paste", e);
		}
	}

	@Override
	public void applyBackspace() {
		// In fraction mode, each backspace removes one fraction digit and lowers afterDelimiter.
		// Once afterDelimiter reaches 0, later backspaces edit the integer part.
		if (afterDelimiter == 0) {
			decimal = doBackspace(decimal);
		} else {
			fraction = doBackspace(fraction);
			afterDelimiter--;
		}
		notifyListener();
	}

	/**
	 * Определяет, является ли символ разделителем дробной части
	 *
	 * @param c - проверяемый символ
	 * @return true если символ является разделителем дробной части
	 */
	protected boolean isDelimiter(char c) {
		return c == '.' || c == ',' || c == '/';
	}

	@Override
	public void applyKey(char keyCode) {
		// Any of the three delimiter characters is mapped to getDelimiter() before it is applied.
		if (isDelimiter(keyCode)) {
			applyDelimiter(getDelimiter());
			return;
		}
		// Characters that are neither digits nor delimiters are dropped without notifying the
		// listener.
		if (!Character.isDigit(keyCode)) {
			return;
		}
		if (afterDelimiter == 0) {
			decimal = doAppendDecimal(decimal, keyCode);
		} else {
			// Fraction digits past fractionDigits are ignored, but the listener is still notified.
			if (afterDelimiter <= fractionDigits) {
				fraction = doAppendFraction(fraction, keyCode);
			}
		}
		notifyListener();
	}

	private void notifyListener() {
		String text = calculateString();
		listener.accept(text, getSum(text));
	}

}
