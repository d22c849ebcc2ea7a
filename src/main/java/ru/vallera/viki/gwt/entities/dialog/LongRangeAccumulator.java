/*
 * Range of two whole numbers, each typed into a bucket bounded by min and max, with the delimiter
 * bucket between them.
 */
package ru.vallera.viki.gwt.entities.dialog;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.lang.V;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketDelimiter;
import ru.vallera.viki.gwt.entities.dialog.buckets.BucketNumeric;

/**
 * Two whole numbers from min to max joined by a spaced em dash; the dash key moves to the second.
 * The main button gets the text.
 */
public class LongRangeAccumulator extends BucketRangeAccumulator {

	private final long min;
	private final long max;

	public LongRangeAccumulator(Consumer<String> onMainButtonAction) {
		// Defaults to 0 through Long.MAX_VALUE, so each number field is 19 digits wide.
		this(onMainButtonAction, 0L, Long.MAX_VALUE);
	}

	/**
	 * min and max are unboxed, so null for either throws.
	 */
	public LongRangeAccumulator(Consumer<String> onMainButtonAction, Long min, Long max) {
		super(s -> {
		}, onMainButtonAction, Arrays.asList(new BucketNumeric(min, max), new BucketDelimiter(RANGE_DELIMITER), new BucketNumeric(min, max)));
		this.min = min;
		this.max = max;
	}

	@Override
	public String getDelimiter() {
		return RANGE_DELIMITER;
	}

	public Long getFrom(String value) {
		return parse(StringUtils.substringBefore(value, RANGE_DELIMITER));
	}

	public Long getTo(String value) {
		// Without the delimiter this part is empty, so e.g. "5" gives from 5 and to null, and
		// validate fails.
		return parse(StringUtils.substringAfter(value, RANGE_DELIMITER));
	}

	private static Long parse(String part) {
		String number = StringUtils.trimToEmpty(part);
		// Only plain digits parse, so "-3" gives null; more digits than a long holds throw
		// NumberFormatException.
		return StringUtils.isNumeric(number) && !number.isEmpty() ? Long.valueOf(number) : null;
	}

	@Override
	public boolean validate(String value) {
		Long from = getFrom(value);
		Long to = getTo(value);
		return from != null && to != null && from >= min && from <= max && to >= min && to <= max;
	}

	@Override
	public String validateRange(String value) {
		if (!validate(value)) {
			return "";
		}
		// E.g. "12 — 5" gives the Range.InvalidNumbers text, while "5 — 5" passes.
		return getTo(value) < getFrom(value) ? V.L("Range.InvalidNumbers") : "";
	}
}
