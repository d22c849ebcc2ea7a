package ru.cynelin.utils.formatters;

/**
 * A {@link PriceFormatter} that reads only exact prices: at most two decimals.
 */
public class ExactPriceFormatter extends PriceFormatter {

	/** @return kopecks, or null when the text is not a price with at most two decimals */
	@Override
	public Long parse(String text) {
		return text != null && text.trim().matches("\\d+([.,]\\d{0,2})?") ? super.parse(text) : null;
	}
}
