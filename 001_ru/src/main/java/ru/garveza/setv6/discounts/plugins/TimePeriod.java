/*
 * Holds a daily time range as separate start and end hours and minutes. getErrors checks each
 * field against its own range and returns messages in Russian, without comparing start with end.
 * startTime and endTime build LocalTime values, which throw for out-of-range fields, so values
 * that fail getErrors make them throw.
 */
package ru.garveza.setv6.discounts.plugins;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

public class TimePeriod implements Serializable{

	private static final long serialVersionUID = 3156194392527232650L;
	private int hourStart;
	private int minuteStart;
	private int hourEnd;
	private int minuteEnd;
	/**
	 * All fields stay 0, giving the range 0:0 - 0:0.
	 */
	public TimePeriod() { }
	public TimePeriod(int hourStart, int minuteStart, int hourEnd, int minuteEnd) {
		super();
		this.hourStart = hourStart;
		this.minuteStart = minuteStart;
		this.hourEnd = hourEnd;
		this.minuteEnd = minuteEnd;
	}
	public List<String> getErrors() {
		List<String> errors = new ArrayList<>(); 
		if (hourStart < 0 || hourStart > 23) {
			errors.add("Час начала не лежит в диапазоне 0..23. (" + hourStart + ")");
		}
		if (hourEnd < 0 || hourEnd > 23) {
			errors.add("Час конца не лежит в диапазоне 0..23. (" + hourEnd + ")");
		}
		if (minuteStart < 0 || minuteStart > 59) {
			errors.add("Минута начала не лежит в диапазоне 0..59. (" + minuteStart + ")");
		} 
		if (minuteEnd < 0 || minuteEnd > 59) {
			errors.add("Минута конца не лежит в диапазоне 0..59. (" + minuteEnd + ")");
		} 
		return errors;
	}
	public LocalTime startTime() {
		return LocalTime.of(hourStart, minuteStart);
	}
	public LocalTime endTime() {
		return LocalTime.of(hourEnd, minuteEnd);
	}
	/**
	 * Minutes are not zero-padded: 9:05 to 18:00 prints as 9:5 - 18:0.
	 */
	public String toString() {
		return String.valueOf(hourStart) + ':' + minuteStart + " - " + hourEnd + ':' + minuteEnd;
	}
}
