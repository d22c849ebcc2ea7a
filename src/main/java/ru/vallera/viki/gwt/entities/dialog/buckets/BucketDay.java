/*
 * Day-of-month field taking 1 to 31, padded to two digits.
 */
package ru.vallera.viki.gwt.entities.dialog.buckets;

/**
 * Day of month.
 */
public class BucketDay extends BucketNumeric {
	public BucketDay() {
		super(1, 31);
	}
}
