package ru.vallera.viki.gwt.entities.dialog.buckets;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * Number from min to max, padded with zeros to the width of max.
 */
public class BucketNumeric extends BucketInput {

	protected final long min;
	protected final long max;
	protected final int maxLength;

	public BucketNumeric(long min, long max) {
		this.min = min;
		this.max = max;
		this.maxLength = String.valueOf(max).length();
	}

	public long getLongValue() {
		return StringUtils.isEmpty(value) ? 0 : Long.parseLong(value);
	}

	/**
	 * A digit fits while the number stays within max and its width.
	 */
	@Override
	public boolean validateDigit(int digit, String key) {
		String next = append(key);
		return next.length() <= maxLength && !exceedsMax(next);
	}

	/**
	 * Full when it has the width of max, or any further digit would pass max.
	 */
	@Override
	public boolean isFill() {
		if (value.length() >= maxLength) {
			return true;
		}
		return !value.isEmpty() && exceedsMax(value + "0");
	}

	private boolean exceedsMax(String number) {
		return new BigDecimal(number).compareTo(BigDecimal.valueOf(max)) > 0;
	}

	/**
	 * Brings the number into min..max and pads it with zeros.
	 */
	@Override
	public boolean makeValue() {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		long number = Math.max(min, Math.min(max, getLongValue()));
		value = StringUtils.leftPad(String.valueOf(number), maxLength, '0');
		return true;
	}
}
