package ru.vallera.viki.gwt.entities.dialog.buckets;

/**
 * Part of the text that takes typed digits.
 */
public abstract class BucketInput extends Bucket {

	/**
	 * True if the digit may be added to this part.
	 */
	public abstract boolean validateDigit(int digit, String key);

	/**
	 * The part's value with the key added.
	 */
	public String append(String key) {
		return value + key;
	}

	@Override
	public void appendAndSet(String key) {
		value = append(key);
	}
}
