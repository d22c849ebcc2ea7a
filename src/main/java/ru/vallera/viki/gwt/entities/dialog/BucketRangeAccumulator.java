/*
 * Base of range inputs typed in buckets, sharing the range delimiter and its split pattern.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import ru.vallera.viki.gwt.entities.dialog.buckets.Bucket;

/**
 * Range typed in parts.
 */
public abstract class BucketRangeAccumulator extends BucketAccumulator implements RangeAccumulator {

	/**
	 * An em dash with a space on each side; the split pattern matches only the dash, trimmed.
	 */
	public static final String RANGE_DELIMITER = " \u2014 ";
	/**
	 * Splits a range into its "from" and "to" parts.
	 */
	protected static final Pattern RANGE_PATTERN = Pattern.compile(Pattern.quote(RANGE_DELIMITER.trim()));

	protected BucketRangeAccumulator(Consumer<String> inputListener, Consumer<String> onMainButtonAction, List<Bucket> buckets) {
		super(inputListener, onMainButtonAction, buckets);
	}
}
