/*
 * Range of two times typed into seven buckets: hours, colon, minutes, the range delimiter, then
 * the same three again. The text is checked by a pattern, and the order of the two times never is.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.entities.dialog.buckets.BucketDelimiter;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketNumeric;

/**
 * Two times hours:minutes joined by a spaced em dash. The end may be before the start (a range over
 * midnight).
 */
public class TimeRangeAccumulator extends BucketRangeAccumulator {

	/**
	 * E.g. "22:30 — 06:00" matches, while "7:05 — 08:00" fails for its one-digit hour.
	 */
	private static final String TIME_RANGE_PATTERN = "([01]\\d|2[0-3]):[0-5]\\d \u2014 ([01]\\d|2[0-3]):[0-5]\\d";
	private static final String DELIMITER = ":";

	public TimeRangeAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction) {
		super(inputListener, onMainButtonAction, Arrays.asList(
			new BucketNumeric(0, 23),
			new BucketDelimiter(DELIMITER),
			new BucketNumeric(0, 59),
			new BucketDelimiter(RANGE_DELIMITER),
			new BucketNumeric(0, 23),
			new BucketDelimiter(DELIMITER),
			new BucketNumeric(0, 59)
		));
	}

	@Override
	public String getDelimiter() {
		// Unlike LongRangeAccumulator, this returns the colon, not the range delimiter.
		return DELIMITER;
	}

	@Override
	public boolean validate(String value) {
		// Only outer spaces are trimmed.
		return java.util.regex.Pattern.matches(TIME_RANGE_PATTERN, StringUtils.trimToEmpty(value));
	}

	@Override
	public String validateRange(String value) {
		return "";
	}
}
