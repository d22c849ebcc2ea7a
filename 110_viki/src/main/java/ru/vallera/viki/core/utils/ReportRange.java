/*
 * A report's from and to bounds; not a date range by default.
 */
package ru.vallera.viki.core.utils;

public interface  ReportRange<T> {
    T getFrom();
    T getTo();
    default boolean isDateRange() { return false; }
}
