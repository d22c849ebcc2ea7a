/*
 * Year part of a date entry, bounded to 1900..2999. Digits are accepted until maxLength, and
 * makeValue() then clamps a full value into that range. makeValue(String) can instead take the
 * year from whole date text, read with a shared dots date formatter. That text may be a single
 * date or a range of two dates joined by RANGE_SEPARATOR.
 */
package ru.vallera.viki.gwt.entities.dialog.buckets;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class BucketYear extends BucketNumeric{

	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2999;
	private static final String RANGE_SEPARATOR = " — ";

	private static final DateTimeFormatter formatter = Pattern.DDMMYYYY_dots.formatter();

	public BucketYear() {
		super(MIN_YEAR, MAX_YEAR);
	}

	@Override
	public String append(String key) {
		// Once the value reaches maxLength, further keys leave it unchanged.
		if (StringUtils.length(value) < maxLength) {
			return super.append(key);
		}
		return value;
	}

	@Override
	public boolean validateDigit(int digit, String key) {
		return value.length() <= maxLength;
	}

	@Override
	public boolean isFill() {
		return value.length() == maxLength;
	}

	@Override
	public boolean makeValue() {
		// Clamping happens only when the value is full. A full year below 1900 becomes 1900 and
		// one above 2999 becomes 2999. A partial value returns false.
		if (StringUtils.length(value) == maxLength) {
			if (this.getLongValue() < min) {
				value = String.valueOf(min);
			} else if (getLongValue() > max) {
				value = String.valueOf(max);
			}
			return true;
		}
		return false;
	}

	public boolean makeValue(String allString) {
		try {
			if (StringUtils.contains(allString, RANGE_SEPARATOR)) {
				LocalDate startDate = LocalDate.parse(StringUtils.substringBefore(allString, RANGE_SEPARATOR), formatter);
				allString = StringUtils.substringAfter(allString, RANGE_SEPARATOR);
				// If this field is still empty, the end date borrows the start date's year. If the
				// end then falls before the start, the start year is tried and otherwise the next
				// year, so a range can run into the following year.
				LocalDate tmpDate = LocalDate.parse(allString + (StringUtils.isEmpty(value) ? startDate.getYear() : ""), formatter);
				if (StringUtils.isEmpty(value)) {
					int startYear = startDate.getYear();
					int tmpYear = tmpDate.getYear();
					value = String.valueOf((tmpDate.compareTo(startDate) >= 0) ? tmpYear
						: (tmpDate.withYear(startYear).compareTo(startDate) >= 0) ? startYear
						: startYear + 1);
				} else {
					value = String.valueOf(tmpDate.getYear());
				}

			} else {
				// Without a range, a date text with no year gets the current year when the field
				// is empty.
				LocalDate tmpDate = LocalDate.parse(allString + (StringUtils.isEmpty(value) ? Now.localDate().getYear() : ""), formatter);
				value = String.valueOf(tmpDate.getYear());
			}
		} catch (Exception e) {
			return false;
		}
		return makeValue();
	}
}
