package ru.vallera.viki.gwt.entities.dialog;

/**
 * Number typed on the numpad with the given count of fraction digits; shows "0" while nothing is
 * typed.
 */
public class NumericAccumulator extends NumericEmptyAccumulator {

	public NumericAccumulator(int fractionDigits) {
		super(fractionDigits);
	}

	@Override
	protected String calculateString() {
		String text = super.calculateString();
		return text.isEmpty() ? "0" : text;
	}
}
