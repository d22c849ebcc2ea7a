package ru.vallera.viki.gwt.entities.dialog.buckets;

import org.apache.commons.lang3.StringUtils;

/**
 * One part (field or fixed delimiter) of a text typed in parts, such as a date.
 */
public abstract class Bucket {

	protected String value = "";

	/**
	 * Empties the part.
	 */
	public void init() {
		value = "";
	}

	public String getValue() {
		return value;
	}

	public boolean isEmpty() {
		return StringUtils.isEmpty(value);
	}

	public boolean isNotEmpty() {
		return !isEmpty();
	}

	/**
	 * Adds a typed key to the part.
	 */
	public abstract void appendAndSet(String key);

	/**
	 * Removes the last typed key.
	 */
	public void dependAndSet() {
		value = StringUtils.chop(value);
	}

	/**
	 * True when the part takes no more keys.
	 */
	public abstract boolean isFill();

	/**
	 * Completes the part's value (e.g. pads a number).
	 *
	 * @return false if it has none to complete
	 */
	public abstract boolean makeValue();
}
