/*
 * Month field taking 1 to 12, padded to two digits.
 */
package ru.vallera.viki.gwt.entities.dialog.buckets;

/**
 * Month.
 */
public class BucketMonth extends BucketNumeric {
	public BucketMonth() {
		super(1, 12);
	}
}
