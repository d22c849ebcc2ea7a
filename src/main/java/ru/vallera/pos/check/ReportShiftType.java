/*
 * Kinds of shift report, stored by ordinal in ReportShiftEntity, so their order matters.
 */
package ru.vallera.pos.check;

public enum ReportShiftType {
	OPEN_SHIFT, X_REPORT, CLOSE_SHIFT
}
