package ru.cynelin.reports;

/**
 * The range a report is made for: dates or shift numbers, both ends included.
 */
public interface ReportRange<T> {

	T getBegin();

	T getEnd();

	boolean isDateRange();
}
