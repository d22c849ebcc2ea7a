/*
 * Holds the settings for a numeric input: placeholder text, fixed bounds, an adjustable start and
 * finish, and an optional initial value.
 */
package ru.vallera.viki.core.scenarios.common.input;

public class InputNumberParameter {
	private final String placeHolder;
	private final long minValue;
	private final long maxValue;
	private long startValue;
	private long finishValue;
	private Long initValue;

	/**
	 * Lower bound defaults to 0, so ("x", 99) gives min 0, max 99, start 0, finish 99.
	 */
	public InputNumberParameter(String placeHolder, long maxValue) {
		this(placeHolder, 0, maxValue);
	}

	public InputNumberParameter(String placeHolder, long minValue, long maxValue) {
		this.placeHolder = placeHolder;
		this.minValue = minValue;
		this.maxValue = maxValue;
		// Start and finish begin at the bounds and change only through their setters, which return
		// this for chaining.
		this.startValue = minValue;
		this.finishValue = maxValue;
	}

	public String getPlaceHolder() {
		return placeHolder;
	}

	public long getMinValue() {
		return minValue;
	}

	public long getMaxValue() {
		return maxValue;
	}

	public long getStartValue() {
		return startValue;
	}

	public InputNumberParameter setStartValue(long startValue) {
		this.startValue = startValue;
		return this;
	}

	public long getFinishValue() {
		return finishValue;
	}

	public InputNumberParameter setFinishValue(long finishValue) {
		this.finishValue = finishValue;
		return this;
	}

	/**
	 * The value the input starts with; null when it starts empty.
	 */
	public Long getInitValue() {
		return initValue;
	}

	/**
	 * The long is boxed here, so once this is called getInitValue no longer returns null.
	 */
	public InputNumberParameter setInitValue(long initValue) {
		this.initValue = initValue;
		return this;
	}

}
