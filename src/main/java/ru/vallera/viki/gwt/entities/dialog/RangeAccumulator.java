package ru.vallera.viki.gwt.entities.dialog;

/**
 * Input of a range "from — to".
 */
public interface RangeAccumulator {

	/**
	 * The message why the range is wrong (e.g. its end is before its start), empty if it is right.
	 */
	String validateRange(String value);
}
